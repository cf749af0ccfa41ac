/*
 * Builds and runs a dialog for exporting voicemail data to a file or importing it from one.
 * Opening it may first ask for the external-storage write permission on API 23 and above. Two tabs
 * set the working mode, and that mode drives the action button label, the default path and the
 * file picker. The action button hands the path text to a background exporter or importer. Each
 * reports back through a callback that dismisses a progress dialog and logs the outcome.
 */
package com.valsaro.vvm.application.export;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.ls.directoryselector.DirectoryDialog;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMLog;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Controller for building the Import and Export Dialog.
 */

public class ImportExportController extends ContextWrapper implements DirectoryDialog.Listener {

    /**
     * Pattern appended to the base name, so exports are named VisualVoicemailExport, an
     * underscore, fourteen timestamp digits, then ".vvm".
     */
    private static final String DEFAULT_DATE_FORMAT = "_yyyyMMddHHmmss";
    private static final String TAG = "VVM_IMPORT.ImportExportController";
    private static final String IE_EXTENSION = "vvm";
    protected static final String DEFAULT_IE_FILE = "VisualVoicemailExport";

    public enum ModeEnum{ExportFile, ImportFile}

    private View tabImport;
    private View tabExport;
    private TextView btnAction;
    private DateFormat dateFormat;
    protected AlertDialog ieViewDialog;
    private EditText inputFilePath;

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only when it sees
     * this same value.
     */
    private static final int REQUEST_CODE = 12354;

    private Activity activity;

    public ImportExportController(Activity activity) {
        super(activity);
        this.activity = activity;
        dateFormat = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
    }

    /**
     * On API 23+ without the permission it only issues the request and returns. The hosting
     * Activity must forward its permission result to onRequestPermissionsResult for the dialog to
     * appear.
     */
    public void showDialog(){
        if (Build.VERSION.SDK_INT >= 23) {
            int hasWriteExternalStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                return;
            }
        }
        showDialogWithPermissions();
    }

    /**
     * Inflates the layout and wires all views before the dialog is created. The dialog is kept in
     * ieViewDialog so a successful export can close it.
     */
    public void showDialogWithPermissions() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.import_export_dialog_view, null);
        setupViews(view);
        builder.setView(view);
        ieViewDialog = builder.create();
        ieViewDialog.show();
    }

    /**
     * Order matters: setupTabView writes to the tabs, the action button and the path field, so all
     * four must be assigned before it runs. The dialog always opens in export mode.
     */
    private void setupViews(View view){
        tabImport = setupTab(view, R.id.ie_import_tab, ModeEnum.ImportFile);
        tabExport = setupTab(view, R.id.ie_export_tab, ModeEnum.ExportFile);
        btnAction = setupActionBtn(view);
        inputFilePath = setupFilePath(view);
        setupBrowseBtn(view);
        setupTabView(ModeEnum.ExportFile);
    }

    private EditText setupFilePath(View view) {
        EditText text = (EditText) view.findViewById(R.id.ie_path_input);
        text.setText(generateDefaultPath());
        return text;
    }

    /**
     * Both modes start from the public Downloads directory.
     */
    private String generateDefaultPath(){
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    /**
     * Stamps the current time, so each call gives a new name down to the second.
     */
    private String generateFileName(){
        String name = DEFAULT_IE_FILE;
        name += dateFormat.format(new Date());
        name += "." + IE_EXTENSION;
        return name;
    }

    private void setupBrowseBtn(View view) {
        InstrumentationCallbacks.setOnClickListenerCalled(view.findViewById(R.id.ie_browse_btn), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               launchFileExplorer();
            }
        });
    }

    private TextView setupActionBtn(View view){
        TextView text = (TextView) view.findViewById(R.id.ie_action_btn);
        InstrumentationCallbacks.setOnClickListenerCalled(text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionClick();
            }
        });
        return text;
    }

    /**
     * Reads the mode last set by setupTabView to decide the direction of the transfer.
     */
    private void onActionClick(){
        if(workingMode == ModeEnum.ExportFile){
            exportData();
        }else{
            importData();
        }
    }

    /**
     * Whatever text is in the path field is passed as the source, unchecked here. On success only
     * the progress dialog closes; the import/export dialog stays open.
     */
    public void importData() {
        final ProgressDialog dialog = createProgressDialog(R.string.import_please_wait);

        AsyncTaskCallback callback = new AsyncTaskCallback() {
            @Override
            public void onComplete() {
                dialog.dismiss();
                logImportResult(R.string.import_successful);
            }

            @Override
            public void onError(Exception e) {
                VVMLog.e(TAG, e.toString());
                dialog.dismiss();
                logImportResult(R.string.import_error, ": " + e.toString());
            }
        };

        MessagesAsyncImporter importer = new MessagesAsyncImporter(this, callback);
        importer.execute(inputFilePath.getText().toString());
    }

    /**
     * Unlike import, a successful export also dismisses the main dialog. Failures are only logged,
     * not shown to the user.
     */
    private void exportData() {
        final ProgressDialog dialog = createProgressDialog(R.string.export_please_wait);
        MessagesAsyncExporter importer = new MessagesAsyncExporter(this, new AsyncTaskCallback() {
            @Override
            public void onComplete() {
                dialog.dismiss();
                logImportResult(R.string.export_successful);
                ieViewDialog.dismiss();
            }

            @Override
            public void onError(Exception e) {
                VVMLog.e(TAG, e.toString());
                dialog.dismiss();
                logImportResult(R.string.export_error, ": " + e.toString());
            }
        });
        importer.execute(inputFilePath.getText().toString());
    }
    
    private void logImportResult(int messageResourceId) {
        logImportResult(messageResourceId, "");    
    }
    
    /**
     * Joins the resolved resource text with the suffix, e.g. the error text plus ": " and the
     * exception's toString.
     */
    private void logImportResult(int messageResourceId, String exceptionMessage) {
        VVMLog.d(TAG, getResources().getString(messageResourceId) + exceptionMessage);        
    }

    private ProgressDialog createProgressDialog(int id) {
        ProgressDialog dialog = ProgressDialog.show(this, "", getResources().getString(id));
        return dialog;
    }

    /**
     * Current tab mode. It is null until setupTabView first runs from setupViews.
     */
    protected ModeEnum workingMode;
    /**
     * The mode is captured per tab, so each click re-applies that tab's mode and resets the path.
     */
    private View setupTab(View view, int id, final ModeEnum workingMode) {
        View text = view.findViewById(id);
        InstrumentationCallbacks.setOnClickListenerCalled(text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupTabView(workingMode);
            }
        });
        return text;
    }

    /**
     * Clears both tabs before marking one so that exactly one appears selected. The path is then
     * reset: in export mode it is Downloads plus "/" plus a fresh file name; in import mode it is
     * the bare Downloads directory, which the user must still narrow down to a file.
     */
    private void setupTabView(ModeEnum workingMode){
        this.workingMode = workingMode;
        tabImport.setSelected(false);
        tabExport.setSelected(false);
        switch (workingMode){
            case ExportFile:
                tabExport.setSelected(true);
                break;
            case ImportFile:
                tabImport.setSelected(true);
                break;
            default:
                tabExport.setSelected(true);
                break;
        }
        int actionBtnTextId = (workingMode == ModeEnum.ExportFile ? R.string.export_data : R.string.import_data);
        btnAction.setText(getResources().getString(actionBtnTextId));

        String path = generateDefaultPath();
        path += (workingMode == ModeEnum.ExportFile ? "/" + generateFileName() : "");
        setInputText(path);
    }

    private void launchFileExplorer(){
        String externalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        // Restricts the picker to the "vvm" extension. The flag is true in every mode except
        // import.
        DirectoryDialog dialog = DirectoryDialog.newInstance(externalPath, new String[]{IE_EXTENSION}, !(workingMode == ModeEnum.ImportFile));
        dialog.setListener(this);
        dialog.show(activity.getFragmentManager(), "");
    }

    @Override
    public void onDirectorySelected(File directory) {
        String path = directory.getAbsolutePath();
        // Choosing a directory while exporting appends a generated file name. A chosen file, or
        // any choice while importing, is used as-is.
        path += (directory.isDirectory() && workingMode == ModeEnum.ExportFile ? "/" + generateFileName() : "");
        setInputText(path);
    }

    protected void setInputText(String text){
        inputFilePath.setText(text);
        // Puts the cursor just before the last character of the new text.
        inputFilePath.setSelection(text.length()-1);
    }

    /**
     * Receives only the request code, so it shows the dialog whether or not the permission was
     * granted. Returns false for foreign codes so the caller can handle them elsewhere.
     */
    public boolean onRequestPermissionsResult(int requestCode) {
        if(requestCode != REQUEST_CODE){
            return false;
        }
        showDialogWithPermissions();
        return true;
    }
}
