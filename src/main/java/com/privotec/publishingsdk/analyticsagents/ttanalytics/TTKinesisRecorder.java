/*
 * Wraps the AWS KinesisRecorder for one stream. The recorder keeps its records in a directory in
 * the app's cache until submitAllRecords sends them.
 */
package com.privotec.publishingsdk.analyticsagents.ttanalytics;

import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

import java.io.File;

import org.json.JSONObject;

/**
 * Sends TT Analytics records to their Kinesis stream. Records wait in <cache>/ttpsdk/kinesis/
 * until they are submitted, across launches too.
 */
public class TTKinesisRecorder {
    private final KinesisRecorder mRecorder;
    private final String mStream;

    public TTKinesisRecorder(StaticCredentialsProvider credentialsProvider, Regions region, String stream, PublishingSDKAppInfo appInfo) {
        mRecorder = new KinesisRecorder(new File(appInfo.getCacheDir() + "/ttpsdk/kinesis/"), region, credentialsProvider);
        mStream = stream;
    }

    public void saveRecord(JSONObject record) {
        // The record is saved as its JSON text, under the stream name given at construction.
        mRecorder.saveRecord(record.toString(), mStream);
    }

    public void submitAllRecords() {
        // Sends every saved record through the library.
        mRecorder.submitAllRecords();
    }
}
