/*
 * Tests the runtime configuration run that downloads a versioned game level bundle zip, unzips it
 * and installs it in the SDK cache. run serves a gameLevelData section with a version and bundle
 * URL, starts the SDK with a local timeout, and waits until the status reaches Done, Error or
 * Aborted; installedLevel reads the installed copy of data/level1.json through relativeToAbsolute.
 * Tests cover a first install and a repeat of the same version, each failure kind with its error
 * code, and an abort by timeout, checking in each case which bundle stays installed.
 */
package com.privotec.publishingsdk.runtimeconfig;

import com.privotec.publishingsdk.GameHost;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.RuntimeConfig;
import com.privotec.publishingsdk.services.RuntimeConfigStatus;
import com.privotec.publishingsdk.unity.UnityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class RuntimeConfigImplTest extends GameHost {
    private static final String LEVEL = "data/level1.json";

    private RuntimeConfig runtimeConfig() {
        return ServiceManager.instance().getRuntimeConfig();
    }

    /** A zip on the server holding the entries, given as name, content, name, content... */
    private byte[] serveZip(String path, String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries come in name and content pairs, so the count must be even.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        File file = new File(serverRoot, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes.toByteArray());
        // The bytes are returned so a test can cut a damaged copy from them.
        return bytes.toByteArray();
    }

    private String bundle(int version, String path) {
        // bundle(1, "gld/v1.zip") gives "gldVersion": 1, "gldBundleLocation": "<server
        // domain>/gld/v1.zip".
        return "\"gldVersion\": " + version + ", \"gldBundleLocation\": \"" + server.getDomain() + "/" + path + "\"";
    }

    /** Starts with the gameLevelData section and waits for the run to end. */
    private RuntimeConfigStatus run(String gameLevelData, int timeout, String configuration) throws Exception {
        serveConfiguration("{\"gameLevelData\": {" + gameLevelData + "}" + configuration + "}");
        // The timeout goes into the start-up configuration given to startSdk, not into the served
        // one; a timeout of 0 makes the run abort.
        startSdk("\"gameLevelData\": {\"timeout\": " + timeout + "}");
        // Any of these three statuses ends the run, so the wait covers success, failure and abort.
        await(() -> Arrays.asList(RuntimeConfigStatus.Done, RuntimeConfigStatus.Error, RuntimeConfigStatus.Aborted)
                .contains(runtimeConfig().getStatus()));
        return runtimeConfig().getStatus();
    }

    private String installedLevel() throws Exception {
        String path = runtimeConfig().relativeToAbsolute(LEVEL);
        // Null when relativeToAbsolute finds no installed file, as before any install.
        return path == null ? null : Files.readString(new File(path).toPath());
    }

    @Test
    public void aNewVersionIsInstalledAndTheSameVersionIsThenUpToDate() throws Exception {
        // The entry that would land beside the temp folder is skipped.
        serveZip("gld/v1.zip", LEVEL, "{\"level\": 1}", "../escaped.txt", "outside");
        // With the listener name PSDK, the ready message arrives as PSDK.OnConfigurationReady().
        UnityUtils.registerPsdkEventSystemGameObjectListener("PSDK");
        // The analytics configuration is added so the "Run Time Config" record can be awaited
        // below.
        assertEquals(RuntimeConfigStatus.Done, run(bundle(1, "gld/v1.zip"), 30, ", " + analyticsConfiguration("")));
        assertEquals("{\"level\": 1}", installedLevel());
        // The version is recorded just after the status turns Done.
        await(() -> "1".equals(runtimeConfig().getGldVersion()));
        assertEquals(PublishingSDKErrors.PSDK_NO_ERROR, runtimeConfig().getPSDKLastError());
        assertNull(runtimeConfig().relativeToAbsolute("missing.json"));
        assertFalse(new File(activity.getCacheDir(), "ttpsdk/gld_tmp/escaped.txt").exists());
        await(() -> unityMessages().contains("PSDK.OnConfigurationReady()"));
        assertEquals("Success", awaitRecord("Run Time Config").getJSONObject("params").getString("end state"));

        // Without the zip on the server, only an installed version can end well.
        new File(serverRoot, "gld/v1.zip").delete();
        // Version 1 with the zip deleted still ends Done, so a run for an already installed
        // version must not need the download.
        assertEquals(RuntimeConfigStatus.Done, run(bundle(1, "gld/v1.zip"), 30, ""));
        assertEquals("1", runtimeConfig().getGldVersion());
        assertEquals("{\"level\": 1}", installedLevel());
    }

    @Test
    public void eachFailureEndsInErrorAndKeepsTheOldBundle() throws Exception {
        serveZip("gld/v1.zip", LEVEL, "{\"level\": 1}");
        run(bundle(1, "gld/v1.zip"), 30, "");
        byte[] zip = serveZip("gld/v2.zip", LEVEL, "{\"level\": 2}");
        // Cut inside the first entry's data, just after its 30-byte header and name.
        Files.write(new File(serverRoot, "gld/bad.zip").toPath(), Arrays.copyOf(zip, 30 + LEVEL.length() + 4));

        // The first two cases each lack one key, the third points at a file the server lacks, and
        // the fourth at the truncated zip.
        String[][] failures = {
                {"\"gldBundleLocation\": \"" + server.getDomain() + "/gld/v2.zip\"", "PSDK_RUNTIME_CONFIG_GLD_CONFIG_FILE_MISSING_KEY_ERROR"},
                {"\"gldVersion\": 2", "PSDK_RUNTIME_CONFIG_GLD_CONFIG_FILE_MISSING_KEY_ERROR"},
                {bundle(2, "gld/none.zip"), "PSDK_RUNTIME_CONFIG_FAILED_TO_DOWNLOAD_BUNDLE_ERROR"},
                {bundle(2, "gld/bad.zip"), "PSDK_RUNTIME_CONFIG_FAILED_TO_UNZIP_BUNDLE_ERROR"},
        };
        for (String[] failure : failures) {
            // Passing failure[0] as the message names the failing case.
            assertEquals(failure[0], RuntimeConfigStatus.Error, run(failure[0], 30, ""));
            // The error code is set just after the status turns Error.
            await(() -> failure[1].equals(runtimeConfig().getPSDKLastError().name()));
            // After every failure version 1's level must still be installed.
            assertEquals(failure[0], "{\"level\": 1}", installedLevel());
        }
    }

    @Test
    public void aRunPastItsTimeoutIsAbortedAndInstalledAtTheNextStart() throws Exception {
        serveZip("gld/v1.zip", LEVEL, "{\"level\": 1}");
        assertEquals(RuntimeConfigStatus.Aborted, run(bundle(1, "gld/v1.zip"), 0, ""));
        // The abort marker lives in a temp folder named after the app version.
        File abortFile = new File(activity.getCacheDir(), "ttpsdk/gld_tmp/" + new PublishingSDKAppInfo(activity).getAppVer() + "/abort.txt");
        await(abortFile::exists);
        // Nothing is installed after the abort.
        assertNull(installedLevel());

        new File(serverRoot, "gld/v1.zip").delete();
        // With the zip gone, Done and the level below show that the next start installed what the
        // aborted run left, and the abort marker is removed.
        assertEquals(RuntimeConfigStatus.Done, run(bundle(1, "gld/v1.zip"), 30, ""));
        assertEquals("{\"level\": 1}", installedLevel());
        assertFalse(abortFile.exists());
    }
}
