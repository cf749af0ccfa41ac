/*
 * In debug builds, reads a JSON test configuration from the public Downloads directory, parses it
 * with Gson into MockData, then attaches response bodies read from two more files in that
 * directory to the profile and device-config responses it declares. Parsing must come first,
 * because both injection steps work on the parsed object and skip everything when it is null. A
 * static flag records whether a non-empty device-config body was injected, so other code can query
 * it without a loader instance.
 */
package com.valsaro.vvm.application.config;

import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.valsaro.vvm.Build;
import com.valsaro.vvm.application.VVMLog;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class MockDataLoader {
    private static final String TAG = "MockDataLoader";
    private static final String MOCK_CONFIG_FILE_NAME = "ManageTestConfig.json";
    private static final String MOCK_PROFILE_RESPONSE_FILE_NAME = "VVMProfileResponse.json";
    private static final String MOCK_DEVICE_CONFIG_RESPONSE_FILE_NAME = "device_config.json";

    /**
     * Shared by all instances and only ever set to true here, when a non-empty device-config body
     * is injected, so once set it stays true for the process.
     */
    private static boolean deviceConfigMocked = false;

    public MockData loadMockData() {
        // Outside debug builds no file is touched and callers get null.
        if (!Build.DEBUG) {
            return null;
        }
        VVMLog.d(TAG, "Attempting to read " + MOCK_CONFIG_FILE_NAME + " file on SD card");

        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath() + "/" + MOCK_CONFIG_FILE_NAME;
        String json = loadData(path);
        // A missing or unreadable file gives null JSON; Gson returns null for null input, so
        // mockData is then null and both inject steps return at once.
        MockData mockData = parseMockData(json);

        injectVVMProfileResponse(mockData);
        injectDeviceConfig(mockData);
        return mockData;
    }

    /**
     * Returns the whole file as a string, or null when the file is absent or reading throws
     * IOException; callers treat both cases alike.
     */
    protected String loadData(String path) {
        try {
            final File file = new File(path);
            if (!file.exists()) {
                VVMLog.d(TAG, "File does not exist. Path: " + path);
                return null;
            }
            return FileUtils.readFileToString(file);
        } catch (IOException e) {
            VVMLog.e(TAG, "Couldn't load file " + e.toString(), e);
            return null;
        }
    }

    protected MockData parseMockData(String json) {
        try {
            // Malformed JSON makes Gson throw, which is caught below so a bad file turns mocking
            // off instead of crashing; dump logs the values that will override real data.
            MockData mockData= new Gson().fromJson(json, MockData.class);
            if (mockData != null) {
                mockData.dump();
            }
            return mockData;
        } catch (JsonParseException | IllegalStateException e) {
            VVMLog.e(TAG, "Format is not correct please see documentation. " + e.toString(), e);
            return null;
        }
    }

    private void injectVVMProfileResponse(final  MockData mockData) {
        if (mockData == null) return;

        VVMLog.d(TAG, "Attempting to read " + MOCK_PROFILE_RESPONSE_FILE_NAME + " file on SD card");
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath() + "/" + MOCK_PROFILE_RESPONSE_FILE_NAME;
        // The body is read before checking whether a profile response is declared, and a missing
        // file becomes an empty body rather than null.
        String responseBody = loadData(path);
        if (responseBody == null) {
            // If file doesn't exist or error loading file set body to empty string
            responseBody = "";
        }

        // Without a wsg config whose profile response carries a code, the body just read is
        // discarded.
        if (!hasWsgProfileResponse(mockData)) {
            VVMLog.d(TAG, "File " + MOCK_PROFILE_RESPONSE_FILE_NAME + " exists, wsg reponse code is not mocked");
            return;
        }

        mockData.getWsgConfig().setMockedVVMServiceProfileResponse(responseBody);
        VVMLog.d(TAG, "Wsg reponse code was successfully mocked");
        VVMLog.d(TAG, "Mocked code: " + mockData.getWsgConfig().getWsgProfileResponse().getCode());
        VVMLog.d(TAG, "Mocked profile: " + responseBody);
    }

    private void injectDeviceConfig(final  MockData mockData) {
        if (mockData == null) return;

        VVMLog.d(TAG, "Attempting to read " + MOCK_DEVICE_CONFIG_RESPONSE_FILE_NAME + " file on SD card");
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath() + "/" + MOCK_DEVICE_CONFIG_RESPONSE_FILE_NAME;
        String responseBody = loadData(path);
        if (responseBody == null) {
            // If file doesn't exist or error loading file set body to empty string
            responseBody = "";
        }

        if (!hasDeviceConfigResponse(mockData)) {
            VVMLog.d(TAG, "File " + MOCK_DEVICE_CONFIG_RESPONSE_FILE_NAME + " exists, wsg reponse code is not mocked");
            return;
        }

        // An absent device_config.json leaves an empty body here and the flag unchanged.
        mockData.getWsgConfig().setMockedVVMServiceDeviceConfigResponse(responseBody);
        setDeviceConfigMocked(responseBody);
        VVMLog.d(TAG, "Wsg response code was successfully mocked");
        VVMLog.d(TAG, "Mocked code: " + mockData.getWsgConfig().getDeviceConfigResponse().getCode());
    }

    private boolean hasWsgProfileResponse(final  MockData mockData) {
        return (mockData.getWsgConfig() != null && mockData.getWsgConfig().hasProfileResponse());
    }

    private boolean hasDeviceConfigResponse(final  MockData mockData) {
        return (mockData.getWsgConfig() != null && mockData.getWsgConfig().hasDeviceConfigResponse());
    }

    public static boolean isDeviceConfigMocked() {
        return deviceConfigMocked;
    }

    private static void setDeviceConfigMocked(boolean deviceConfigMocked) {
        MockDataLoader.deviceConfigMocked = deviceConfigMocked;
    }

    /**
     * Picked over the static boolean setter by its String parameter; a null or empty response
     * leaves the flag as it was.
     */
    private void setDeviceConfigMocked(String response) {
        if (!TextUtils.isEmpty(response)) {
            setDeviceConfigMocked(true);
        }
    }
}
