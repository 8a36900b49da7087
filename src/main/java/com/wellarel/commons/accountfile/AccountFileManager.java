/*
 * Decides which account files of one type and sport need downloading and hands them to
 * AccountFileUpdateDialog. checkAndUpdate loads the local record from AccountFiles.xml in the
 * working directory, compares it with the server's list, runs the updates, and stores the record
 * again. The state field exists only during that call: the dialog calls fileUpdated for each
 * successful file, and those calls only take effect inside checkAndUpdate.
 */
package com.wellarel.commons.accountfile;

import com.wellarel.commons.dictionary.Sport;
import com.wellarel.commons.license.License;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AccountFileManager {
    private AccountFile.AccountFileType type;
    private Sport sport;
    private String downloadTo;
    private String deployTo;
    private boolean archive;
    private AccountFilesState state;
    private String appDir;

    /**
     * Create an account file manager to check for updates of a specific type
     * and handle the updates.
     * @param type          the type of account file to check for
     * @param sport         the sport
     * @param downloadTo    the folder to download to, relative to the app
     *                      directory
     * @param deployTo      the deploy to folder (when unpacking this is where
     *                      unpacking will occur), relative to the app directory
     * @param archive       true if the file is an archive that should be unpacked
     *                      in the deploy to folder, false otherwise
     */
    public AccountFileManager(AccountFile.AccountFileType type, Sport sport, String downloadTo, String deployTo, boolean archive) {
        this.type = type;
        this.downloadTo = downloadTo;
        this.deployTo = deployTo;
        this.archive = archive;
        this.sport = sport;
        // Folder arguments are resolved against the working directory at construction time, not
        // when checkAndUpdate runs.
        appDir = System.getProperty("user.dir");

    }

    /**
     * Uses one folder for both roles; with equal folders the non-archive path of the update skips
     * the copy step.
     */
    public AccountFileManager(AccountFile.AccountFileType type, Sport sport, String dir, boolean archive) {
        this(type, sport, dir, dir, archive);
    }


    /**
     * Check to see if we need to update any account files. If so,
     * do so.
     * @param displayProgressDialog     true if it's OK to display a progress dialog
     *                                  if there are updates.
     * @return true if there are updates.
     */
    public  boolean checkAndUpdate(boolean displayProgressDialog) {
        // The record lives beside the application, shared by every manager whatever its type or
        // sport.
        String accountFilesFile = appDir + File.separator + "AccountFiles.xml";
        state = AccountFilesState.load(accountFilesFile);

        // Get the information about our account files
        List<AccountFile> current =
                AccountFile.getAccountFilesInfo(License.getInstance().getSalesforceID(), sport, type);

        List<AccountFile> needUpdate = new ArrayList<AccountFile>();
        // A file needs updating when no local entry has its id, or when the entry differs in any
        // persisted field, for example a new version id; files no longer on the server stay in the
        // record untouched.
        for (AccountFile accountFile : current) {
            AccountFile localVersion = state.getLocalVersion(accountFile);
            if ((localVersion == null) ||
                    (!localVersion.equalsExactly(accountFile))) {
                 needUpdate.add(accountFile);
            }
        }

        if (needUpdate.size() > 0) {
            // Run the updates, with or without the progress dialog
            if (displayProgressDialog) {
                (new AccountFileUpdateDialog(this)).doUpdates(needUpdate);
            }
            else {
                // Runs the same updates on this thread with no progress display.
                AccountFileUpdateDialog.doUpdates(needUpdate, this);
            }

            // Store the AccountFileState.
            state.store(accountFilesFile);
        }
        // Cleared so fileUpdated calls made outside a check are ignored.
        state = null;
        return needUpdate.size() > 0;
    }

    public boolean isArchive() {
        return archive;
    }

    /**
     * Always ends with a separator; a null deployTo gives just the application folder followed by
     * a separator.
     */
    public String getDeployTo() {
        return appDir + File.separator + (deployTo != null ? (deployTo + File.separator) : "");
    }

    public String getDownloadTo() {
        return appDir + File.separator + (downloadTo != null ? (downloadTo + File.separator) : "");
    }

    public Sport getSport() {
        return sport;
    }

    public AccountFile.AccountFileType getType() {
        return type;
    }

    /**
     * Called once per successful download; replaces or adds the file in the record so the next
     * check sees it as current.
     */
    public void fileUpdated(AccountFile accountFile) {
        if (state != null) state.update(accountFile);
    }
}
