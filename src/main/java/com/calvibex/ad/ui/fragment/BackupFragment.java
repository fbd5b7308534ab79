/*
 * Lets the user copy the app's SQLite database file to a fixed BACKUP file in a folder on external
 * storage, and copy it back, each only after a yes/no confirmation. onCreateView opens the
 * database helper, reads the saved preferences, makes sure the folder exists and wires the two
 * buttons. A confirmed choice calls saveBackup or restoreBackup with backupDir plus "/BACKUP", and
 * an IOException from either one is shown as an error dialog. Both methods close the helper before
 * copying the file. A successful save also stores its time under "last_sync", and that time is
 * shown the next time the dialog opens.
 */
package com.calvibex.ad.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.calvibex.ad.R;
import com.calvibex.ad.database.AnidubDatabase;
import com.calvibex.ad.database.AppUtils;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.util.FileCopier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BackupFragment extends AppCompatDialogFragment {

    private Button importButton;
    private Button exportButton;

    private AnidubDatabase dbHelper;

    private SQLiteDatabase db;

    private boolean dirReady;

    private String backupDir;

    private String user;

    private TextView lastSyncView;

    private String lastSync;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides the dialog's title bar; requestFeature only works before the dialog's content is
        // set, so it runs first here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dbHelper = new AnidubDatabase(getActivity());
        // This handle stays open while the dialog is shown and is closed only after a backup or
        // restore copy succeeds.
        db = dbHelper.getWritableDatabase();

        prefs = getActivity().getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // An empty string means no backup has been saved yet; the check below then shows the
        // default label instead of a time.
        lastSync = prefs.getString("last_sync",  "");

        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "MediaVault";

        File dir = new File(dirPath);

        // dirReady is false only when mkdirs fails, and saveBackup then refuses to write;
        // restoreBackup does not check it.
        if (!dir.exists()) {
            dirReady = dir.mkdirs();
        } else {
            dirReady = true;
        }

        // Same folder path as dirPath; both the import and export handlers append "/BACKUP" to it.
        backupDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "MediaVault";

        prefs = getActivity().getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
        // Reads the account name from the same preferences file that was opened above.
        user = prefs.getString("acc_user", "");

        getDialog().setTitle(R.string.backup);

        View contentView = inflater.inflate(R.layout.fragment_bm_sync, null);

        importButton = (Button) contentView.findViewById(R.id.btn_import);
        exportButton = (Button) contentView.findViewById(R.id.btn_export);
        lastSyncView = (TextView) contentView.findViewById(R.id.last_sync);

        if (!lastSync.equals("")) {
            lastSyncView.setText(lastSync);
        }
        else {
            lastSyncView.setText(R.string.last_save_backup);
        }

        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Подтверждение")
                        .setMessage("Вы уверены, что хотите загрузить ваши данные?")
                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {

                                    // Confirmation "yes": overwrite the live database with the
                                    // backup file; a failed copy is reported here, while a missing
                                    // file is reported inside restoreBackup.
                                    restoreBackup(backupDir+"/BACKUP");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    AppUtils.showMessageDialog(getString(R.string.error_backup), getString(R.string.cant_be_restored_backup), getActivity());
                                }
                                // Closes the confirmation whether the restore succeeded or failed.
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Подтверждение")
                        .setMessage("Вы уверены, что хотите сохранить ваши данные?")
                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // Confirmation "yes": write the current database to the BACKUP
                                    // file in backupDir.
                                    saveBackup(backupDir + "/BACKUP");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    AppUtils.showMessageDialog(getString(R.string.error_backup), getString(R.string.cant_be_saved_backup), getActivity());
                                }
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    /**
     * Copies the backup file over the database file at the path given by getDatabaseFilePath,
     * returning true on success. The helper is closed first so no open connection is still using
     * the file that is being overwritten. If no backup exists, the method shows an error and
     * returns false, but the helper is still closed. Errors thrown by FileCopier reach the
     * caller's catch block.
     */
    public boolean restoreBackup(String backupFilePath) throws IOException {

        dbHelper.close();

        File backupFile = new File(backupFilePath);

        File currentDB = new File(AnidubDatabase.getDatabaseFilePath(getActivity()));

        if (backupFile.exists()) {
            FileCopier.copyFile(new FileInputStream(backupFile), new FileOutputStream(currentDB));
            // db came from the helper that is already closed; this also releases the handle taken
            // in onCreateView.
            db.close();
            AppUtils.showMessageDialog(getString(R.string.warning_backup), getString(R.string.successfully_restored_backup), getActivity());
            return true;
        } else {
            AppUtils.showMessageDialog(getString(R.string.error_backup), getString(R.string.cant_be_restored_backup), getActivity());
            return false;
        }
    }

    /**
     * Saves only when the backup folder was ready and the database file exists. It closes the
     * helper, copies the file to backupFilePath, then records and shows the time of the save.
     * Every failing branch shows the same error dialog and returns false, and IOException from the
     * copy goes to the caller.
     */
    public boolean saveBackup(String backupFilePath) throws IOException {

        if (dirReady) {

            dbHelper.close();

            File backupFile = new File(backupFilePath);
            File currentDB = new File(AnidubDatabase.getDatabaseFilePath(getActivity()));

            if (currentDB.exists()) {
                FileCopier.copyFile(new FileInputStream(currentDB), new FileOutputStream(backupFile));
                db.close();

                // The same pattern both fills the label now and is stored for the next time the
                // dialog opens, where it is shown unchanged.
                String currentDateTimeString = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date());

                lastSyncView.setText(currentDateTimeString);

                // commit() writes the preference synchronously, so the time is saved before the
                // success dialog appears.
                prefsEditor.putString("last_sync", currentDateTimeString).commit();

                AppUtils.showMessageDialog(getString(R.string.warning_backup),
                        getString(R.string.successfully_saved_backup) + backupFilePath, getActivity());
                return true;
            } else {
                AppUtils.showMessageDialog(getString(R.string.error_backup), getString(R.string.cant_be_saved_backup), getActivity());
            }
        }
        else {
            AppUtils.showMessageDialog(getString(R.string.error_backup), getString(R.string.cant_be_saved_backup), getActivity());
        }

        return false;
    }

}
