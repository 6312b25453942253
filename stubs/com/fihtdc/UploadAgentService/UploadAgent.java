// Stand-in for the vendor's upload-consent agent, written for this project: no consent service
// exists here, so it always reports that the user has not agreed to uploads.
package com.fihtdc.UploadAgentService;

import android.content.Context;

public class UploadAgent {
    private static final UploadAgent INSTANCE = new UploadAgent();

    public static UploadAgent getUploadAgent(Context context) {
        return INSTANCE;
    }

    public boolean isUserAgreeUpload() {
        return false;
    }
}
