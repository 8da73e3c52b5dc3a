package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Stand-in for the AWS Kinesis recorder, whose module is not served: only the members the SDK
 * calls. Saved records wait in a file of the recorder's folder; submitAllRecords delivers them in
 * order to a local stream store that stands in for the Kinesis service: the folder that the
 * system property "kinesis.streamStore" names, where each stream is a file holding one record a
 * line. A record for a stream that does not exist stays queued, as do those after it.
 */
public class KinesisRecorder {
    public static final String STREAM_STORE_PROPERTY = "kinesis.streamStore";

    private final File mQueue;
    private final String mStreamStore;

    /**
     * Region and credentials are ignored in this stub, unlike the real recorder, which uses them
     * to reach and sign requests to Kinesis.
     */
    public KinesisRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
        mQueue = new File(directory, "kinesis_records");
        mStreamStore = System.getProperty(STREAM_STORE_PROPERTY);
    }

    public synchronized void saveRecord(String data, String streamName) {
        String line = streamName + "\t" + Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8)) + "\n";
        try {
            Files.write(mQueue.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new AmazonServiceException("failed to save record: " + e.getMessage());
        }
    }

    public synchronized void submitAllRecords() {
        try {
            List<String> queued = mQueue.exists() ? Files.readAllLines(mQueue.toPath()) : new ArrayList<String>();
            int delivered = 0;
            try {
                for (String line : queued) {
                    String[] record = line.split("\t", 2);
                    File stream = new File(mStreamStore == null ? "" : mStreamStore, record[0]);
                    if (mStreamStore == null || !stream.isFile()) {
                        throw new AmazonServiceException("Stream " + record[0] + " not found");
                    }
                    String data = new String(Base64.getDecoder().decode(record[1]), StandardCharsets.UTF_8);
                    Files.write(stream.toPath(), (data + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
                    delivered++;
                }
            } finally {
                Files.write(mQueue.toPath(), queued.subList(delivered, queued.size()));
            }
        } catch (IOException e) {
            throw new AmazonServiceException("failed to submit records: " + e.getMessage());
        }
    }
}
