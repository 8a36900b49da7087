/*
 * Records one version of an account file: its id, date, author and optional comment, plus a link
 * back to the owning AccountFile. Simple XML reads it through the annotated constructor and writes
 * it through the annotated getters; the tab-separated form comes from toString and the line
 * constructor, and AccountFile embeds that form at the end of its own line. The back link is never
 * persisted and is set by whichever AccountFile constructor creates or reads the version.
 */
package com.wellarel.commons.accountfile;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.simpleframework.xml.Attribute;

public class AccountFileVersion {
    /**
     * The pattern matches Date.toString output, which toString writes for versionDate.
     */
    private static DateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");

    private AccountFile accountFile;
    private Date versionDate;
    private String versionAuthor;
    private String comment;
    private String versionId;

    /**
     * Leaves accountFile null; AccountFile's XML constructor sets it afterwards through
     * setAccountFile.
     */
    public AccountFileVersion(@Attribute(name = "versionId") String versionId,
                              @Attribute(name = "versionDate") Date versionDate,
                              @Attribute(name = "versionAuthor") String versionAuthor,
                              @Attribute(name = "comment", required = false) String comment) {
        this.versionId = versionId;
        this.versionDate = versionDate;
        this.versionAuthor = versionAuthor;
        this.comment = comment;
    }

    public AccountFileVersion(AccountFile accountFile, String versionId, Date versionDate,
                              String versionAuthor, String comment) {
        this.accountFile = accountFile;
        this.versionId = versionId;
        this.versionDate = versionDate;
        this.versionAuthor = versionAuthor;
        this.comment = comment;
    }

    /**
     * Expects id, date, author and an optional comment separated by tabs; String.split drops the
     * trailing tab that AccountFile appends, so a three-field line leaves comment null.
     */
    public AccountFileVersion(AccountFile accountFile, String line) {
        this.accountFile = accountFile;
        final String[] array = line.split("\t");
        versionId = array[0];
        // The current time is kept when the date does not parse.
        versionDate = new Date();
        try {
            versionDate = formatter.parse(array[1]);
        }
        catch (Exception ignored) {}

        versionAuthor = array[2];
        if (array.length > 3)
            comment = array[3];
    }

    public String toString() {
        return String.format("%s\t%s\t%s\t%s",
                    versionId, versionDate, versionAuthor, comment);
    }

    @Attribute(name = "versionId")
    public String getVersionId() {
        return versionId;
    }

    @Attribute(name = "versionDate")
    public Date getVersionDate() {
        return versionDate;
    }

    @Attribute(name = "versionAuthor")
    public String getVersionAuthor() {
        return versionAuthor;
    }

    @Attribute(required = false, name = "comment")
    public String getComment() {
        return comment;
    }

    public AccountFile getAccountFile() {
        return accountFile;
    }

    /**
     * Package-private so only AccountFile can relink a version to its owner.
     */
    void setAccountFile(AccountFile accountFile) {
        this.accountFile = accountFile;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AccountFileVersion that = (AccountFileVersion) o;

        if (comment != null ? !comment.equals(that.comment) : that.comment != null) return false;
        if (versionAuthor != null ? !versionAuthor.equals(that.versionAuthor) : that.versionAuthor != null)
            return false;
        if (versionDate != null ? !versionDate.equals(that.versionDate) : that.versionDate != null) return false;
        if (versionId != null ? !versionId.equals(that.versionId) : that.versionId != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        result = 31 * result + (versionAuthor != null ? versionAuthor.hashCode() : 0);
        result = 31 * result + (comment != null ? comment.hashCode() : 0);
        result = 31 * result + (versionId != null ? versionId.hashCode() : 0);
        return result;
    }
}
