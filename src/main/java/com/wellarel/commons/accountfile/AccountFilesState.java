/*
 * Keeps the local record of downloaded account files and saves it to disk as XML with Simple's
 * Persister. Lookups rely on AccountFile.equals, which matches on accountFileId, so update keeps
 * at most one entry per id. load never fails: any read error gives an empty state, so a missing
 * file simply means every server file counts as new.
 */
package com.wellarel.commons.accountfile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

@Root
public class AccountFilesState {
    /**
     * Inline and optional, so a state with no files writes just the root element and reads back as
     * an empty list.
     */
    @ElementList(inline=true, required=false)
    public List<AccountFile> accountFiles = new ArrayList<AccountFile>();

    public boolean contains(AccountFile accountFile) {
        return accountFiles.contains(accountFile);
    }

    public void add(AccountFile accountFile) {
        // The check only runs when assertions are enabled; otherwise a duplicate id is appended.
        assert !contains(accountFile);
        accountFiles.add(accountFile);
    }

    /**
     * @param accountFile       the account file
     * @return the version of the file on the local machine
     */
    public AccountFile getLocalVersion(AccountFile accountFile) {
        // Returns the stored entry with the same id, which the caller then compares field by
        // field.
        int pos = accountFiles.indexOf(accountFile);
        return pos == -1 ? null : accountFiles.get(pos);
    }

    /**
     * Replaces the entry with the same id in place, or appends it when the id is new.
     */
    public void update(AccountFile accountFile) {
        int pos = accountFiles.indexOf(accountFile);
        if (pos == -1) {
            accountFiles.add(accountFile);
        }
        else {
            accountFiles.set(pos, accountFile);
        }
    }

    /**
     * Load the AccountFilesState from a given file
     * @param filePath  the file path
     * @return the loaded state, or an empty state if the file couldn't be read
     */
    public static AccountFilesState load(String filePath) {
        Persister persister = createPersister();
        try {
            return persister.read(AccountFilesState.class, new File(filePath));
        }
        catch (Exception e) {
            // Errors are printed, not thrown, so the caller cannot tell an unreadable file from an
            // empty one.
            System.err.printf("Couldn't load AccountFile state from %s (%s)\n", filePath, e.getMessage());
            return new AccountFilesState();
        }
    }

    private static Persister createPersister() {
        return new Persister();
    }

    public void store(String filePath) {
        Persister persister = createPersister();
        try {
            persister.write(this, new File(filePath));
        }
        catch (Exception e) {
            // A failed write is only printed; the caller is not told that the record was not
            // saved.
            System.err.printf("Couldn't store AccountFile state to %s (%s)\n", filePath, e.getMessage());
        }
    }
}
