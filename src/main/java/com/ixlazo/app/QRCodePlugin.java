/*
 * Starts a QR-only barcode scan through the ZXing IntentIntegrator and returns the scanned text,
 * or an error, to the script that asked.
 */
package com.ixlazo.app;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class QRCodePlugin extends CordovaPlugin {
    private static final String TAG = QRCodePlugin.class.getName();
    /**
     * Overwritten by every execute call, so a second scan started before the first result arrives
     * leaves only the newest caller to hear back.
     */
    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        this.callbackContext = callbackContext;

        boolean success = false;

        if (action.equals("scan")) {
            IntentIntegrator intentIntegrator = new IntentIntegrator(cordova.getActivity());
            intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
            Intent intent = intentIntegrator.createScanIntent();
            // Starting through cordova rather than the activity routes the result back to this
            // plugin's onActivityResult under IntentIntegrator.REQUEST_CODE.
            cordova.startActivityForResult(this, intent, IntentIntegrator.REQUEST_CODE);

            success = true;
        }

        return success;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled scan, or any other result code, is reported as an error.
        if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            callbackContext.success(scanningResult.getContents());
        } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
            // Results with other request codes are ignored.
            callbackContext.error("Scan cancelled");
        }
    }
}
