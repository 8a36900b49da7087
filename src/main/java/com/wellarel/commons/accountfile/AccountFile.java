/*
 * Describes one file kept on the server for an account, together with its most recent version, and
 * moves it between three forms: Simple XML through the annotated constructor and getters, a
 * tab-separated line through toString and the String constructor, and the server's query page.
 * getAccountFilesInfo fetches one such line per file and parses each one. getLatestVersionForFile
 * then downloads a file's content, which arrives after a four-byte length, into a local folder.
 * equals matches on accountFileId alone, so lists can find the local copy of a server file, while
 * equalsExactly compares the persisted fields to tell whether that copy is out of date.
 */
package com.wellarel.commons.accountfile;

import com.wellarel.commons.dictionary.Sport;
import com.wellarel.commons.license.LicenseManager;
import com.wellarel.commons.util.EnumList;
import com.wellarel.commons.util.HTTPUtils;
import com.wellarel.commons.util.MutableBoolean;
import com.wellarel.commons.util.ProgressBarInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JProgressBar;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Represents one file on the installed account.
 */
@Root
public class AccountFile {
    /**
     * The enum constants below read their descriptions from this bundle when they are created, so
     * a missing key makes getString throw MissingResourceException and the enum fails to
     * initialize.
     */
    private static ResourceBundle resourceBundle =
            ResourceBundle.getBundle("com.wellarel.commons.accountfile.AccountFile");

    /**
     * The pattern matches the text Date.toString produces, which is what toString writes for
     * createDate, so the line constructor can parse the date back.
     */
    private static DateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");

    /**
     * The constant's name(), not its description, is what the line and XML forms carry; the
     * description is localized display text.
     */
    public enum AccountFileType {
        UNKNOWN("UNK",resourceBundle.getString("unknown")),
        FASTSCOUT_TEMPLATE("FSTP",resourceBundle.getString("fastscout.templates")),
        FASTDRAW_TEMPLATE("FDTP",resourceBundle.getString("playbook.templates")),
        FASTSCOUT_PASSWORDFILE("FSPF",resourceBundle.getString("fastscout.passwordfile"));

        AccountFileType(String abbreviation, String description) {
            this.abbreviation = abbreviation;
            this.description = description;
        }

        final String abbreviation;
        final String description;

        private static final EnumList<AccountFileType> list = new EnumList<AccountFileType>(AccountFileType.class);

        public final String getAbbreviation() {
            return abbreviation;
        }

        /**
         * Returns the localized description so Swing lists and combo boxes show readable text;
         * code that needs the stable identifier must use name() instead.
         */
        public String toString() { return description; }

        public String getDescription() {
            return description;
        }

        public static AccountFileType getByIndex(int index) {
            return list.get(index);
        }
    }

    /**
     * salesForceId and accountId have no XML attributes, so a copy read from the state file has
     * them as null and 0; accountId is set only by the line constructor.
     */
    private String salesForceId;
    private int accountId;
    private int accountFileId;
    private String name;
    private AccountFileType fileType;
    private Date createDate;
    private String description;
    private String baseFileName;
    private boolean isActive;
    private Sport sport;

    /**
     * Null after the first constructor until setMostRecentVersion is called; toString and
     * equalsExactly read it.
     */
    private AccountFileVersion mostRecentVersion;

    /**
     * Builds a file without a version and leaves accountId at 0.
     */
    public AccountFile(int accountFileId, String name, AccountFileType fileType, Sport sport, Date createDate, String description, String baseFileName, String salesForceId, boolean isActive) {
        this.name = name;
        this.accountFileId = accountFileId;
        this.fileType = fileType;
        this.sport = sport;
        this.createDate = createDate;
        this.description = description;
        this.baseFileName = baseFileName;
        this.salesForceId = salesForceId;
        this.isActive = isActive;
    }

    /**
     * @param accountFileId     the account file ID
     * @param name              the name of the account file
     * @param fileType          the type of the file (passwords, templates, etc.)
     * @param sport             the sport
     * @param description       the user entered description of the contents of the file
     * @param baseFileName      the base name of the file (in other words, excluding path)
     * @param isActive          true if the file is active
     * @param createDate        the creation date of the file
     * @param mostRecentVersion the most recent version of the file
     */
    public AccountFile(@Attribute(name = "accountFileId") int accountFileId,
                       @Attribute(name = "name") String name,
                       @Attribute(name = "fileType") AccountFileType fileType,
                       @Attribute(name = "sport") Sport sport,
                       @Attribute(name = "description", required = false) String description,
                       @Attribute(name = "baseFileName") String baseFileName,
                       @Attribute(name = "isActive")  boolean isActive,
                       @Attribute(name = "createDate", required = false)  Date createDate,
                       @Element (name = "mostRecentVersion") AccountFileVersion mostRecentVersion) {
        this.name = name;
        this.accountFileId = accountFileId;
        this.fileType = fileType;
        this.sport = sport;
        this.description = description;
        this.baseFileName = baseFileName;
        this.isActive = isActive;
        this.mostRecentVersion = mostRecentVersion;
        this.createDate = createDate;
        // Links the version back to its owning file; the XML reader builds the version first and
        // has no other way to set that link.
        mostRecentVersion.setAccountFile(this);
    }

    /**
     * Writes eleven tab-separated columns: the file's ten fields, then the version's own toString,
     * which adds four more columns, fourteen in all. Text fields must not contain tabs or
     * newlines, or the columns shift when the line constructor reads them back.
     */
    public String toString() {
        return String.format("%s\t%d\t%d\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s",
                salesForceId, accountId, accountFileId, name, fileType.name(),
                createDate.toString(), description, baseFileName, isActive, sport.name(),
                mostRecentVersion.toString());
    }

    /**
     * Construct an AccountFile from a line produced by its toString method.
     * @param line  the string
     */
    public AccountFile(String line) {
        // Columns 0 to 9 hold the file's fields in toString order; a line with fewer than ten
        // columns throws ArrayIndexOutOfBoundsException.
        final String[] array = line.split("\t");
        salesForceId = array[0];
        accountId = Integer.parseInt(array[1]);
        accountFileId = Integer.parseInt(array[2]);
        name = array[3];
        fileType = AccountFileType.valueOf(array[4]);
        // Falls back to the current time when the date column does not parse, so a bad date never
        // rejects the line.
        createDate = new Date();
        try {
            createDate = formatter.parse(array[5]);
        }
        catch (Exception ignored) {}
        description = array[6];
        baseFileName = array[7];
        isActive = Boolean.parseBoolean(array[8]);
        // valueOf needs the enum constant name exactly; any other text throws
        // IllegalArgumentException.
        sport = Sport.valueOf(array[9]);

        // dateData rejoins columns 10 onward, the version's fields, with a tab after each; for a
        // fourteen-column line it becomes columns 10 to 13, each followed by a tab, which
        // AccountFileVersion splits again.
        String dateData = "";
        for (int i = 10; i < array.length; i++) {
            dateData += array[i] + "\t";
        }
        mostRecentVersion = new AccountFileVersion(this, dateData);
    }

    public String getSalesForceId() {
        return salesForceId;
    }

    public int getAccountId() {
        return accountId;
    }

    /**
     * Simple writes these annotated getters and reads the values back through the annotated
     * constructor, so each name must match a constructor parameter.
     */
    @Attribute(name = "accountFileId")
    public int getAccountFileId() {
        return accountFileId;
    }

    @Attribute(name = "name")
    public String getName() {
        return name;
    }

    @Attribute(name = "fileType")
    public AccountFileType getFileType() {
        return fileType;
    }

    @Attribute(name = "createDate", required = false)
    public Date getCreateDate() {
        return createDate;
    }

    @Attribute(name = "description", required = false)
    public String getDescription() {
        return description;
    }

    @Attribute(name = "baseFileName")
    public String getBaseFileName() {
        return baseFileName;
    }

    @Attribute( name = "isActive")
    public boolean getIsActive() {
        return isActive;
    }

    @Attribute(name = "sport")
    public Sport getSport() {
        return sport;
    }

    @Element(name = "mostRecentVersion")
    public AccountFileVersion getMostRecentVersion() {
        return mostRecentVersion;
    }

    /**
     * Replaces any previous version with a new one already linked to this file.
     */
    public void setMostRecentVersion(String versionId, Date versionDate, String versionAuthor, String comment) {
        mostRecentVersion = new AccountFileVersion(this, versionId, versionDate, versionAuthor, comment);
    }

    /**
     * Builds the query URL from the license server's base name and the URL-encoded id, sport and
     * type names, then parses each non-blank line of the reply into a file. An IOException ends
     * the query and returns whatever was parsed before it, usually an empty list, while a
     * malformed line throws a runtime exception that is not caught here.
     */
    public static List<AccountFile> getAccountFilesInfo(String salesForceId, Sport sport,
                                                        AccountFileType fileType) {
        List<AccountFile> result = new ArrayList<AccountFile>();
        try {
            String urlString = String.format ("%squeryAccountFiles.jsp?salesForceId=%s&sport=%s&fileType=%s",
                    LicenseManager.getInstance().getServerName(),
                    HTTPUtils.urlEncode(salesForceId),
                    HTTPUtils.urlEncode(sport.name()),
                    HTTPUtils.urlEncode(fileType.name()));

            String content = HTTPUtils.fetchContent(urlString);
            content = content.trim();
            // A reply starting with "ERROR" is turned into an IOException so the catch below
            // returns the empty list.
            if ((content == null) || (content.startsWith("ERROR"))) {
                throw new IOException(String.valueOf(content));
            }
            String[] lines = content.trim().split("\n");
            for (String line : lines) {
                line = line.trim();
                if (line.length() == 0) continue;
                result.add(new AccountFile(line));
            }
        }
        catch (IOException e) {
            // Just means there are no updates
        }
        return result;
    }

    /**
     * Downloads without a progress bar or cancel flag.
     */
    public static boolean getLatestVersionForFile(AccountFile accountFile, String saveToFolder) throws IOException {
        return getLatestVersionForFile(accountFile, saveToFolder, null, null);
    }

    /**
     * Asks the server for version 0 of the file, reads the length header, then buffers the whole
     * body in memory and writes it to saveToFolder only when exactly that many bytes arrived.
     * Failures during the body return false; exceptions from opening the URL or reading the header
     * propagate as IOException.
     */
    public static boolean getLatestVersionForFile(AccountFile accountFile, String saveToFolder,
                                                  JProgressBar currentFile, MutableBoolean cancelled) throws IOException {
        boolean result = false;
        String urlString = String.format ("%sgetAccountFileLatestVersion?accountFileId=%s&versionId=0",
                LicenseManager.getInstance().getServerName(),
                HTTPUtils.urlEncode(accountFile.getAccountFileId()));

        URL url = new URL(urlString);

        InputStream inputStream = url.openStream();

        // The first four bytes hold the file size, least significant byte first
        int total = 0;
        for (int i = 0; i < 4; i++) {
            // Little-endian assembly: header bytes 0x10, 0x27, 0x00, 0x00 give 0x10 | 0x27 << 8 =
            // 10000.
            total |= (inputStream.read() & 0xff) << 8*i;
        }
        if (currentFile != null) {
            currentFile.setMinimum(0);
            currentFile.setValue(0);
            currentFile.setMaximum(total);
        }

        // mkdir creates only the last folder level, so the parent of saveToFolder must already
        // exist.
        new File(saveToFolder).mkdir();

        ByteArrayInputStream bis = null;
        FileOutputStream fos;
        ProgressBarInputStream progressInputStream = null;
        try {
            progressInputStream = new ProgressBarInputStream(inputStream,
                    10*1024, currentFile, cancelled);
            // A header whose top byte has its high bit set yields a negative int, which is
            // rejected here.
            if (total < 0) {
                throw new IOException("Incorrect file size.");
            }
            int total2 = 0;
            int amountRead;
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] tempBuffer = new byte[10*1024];

            // Never asks for more than the bytes still owed; with total 25000 the reads request
            // 10240, 10240 and 4520. A read returning 0 or -1 ends the loop early, which the size
            // check below then rejects.
            while (total2 < total && (amountRead = progressInputStream.read(tempBuffer, 0,
                    Math.min(tempBuffer.length, total-total2))) > 0) {
                received.write(tempBuffer, 0, amountRead);
                total2 += amountRead;
            }
            if (total2 == total) {
                bis = new ByteArrayInputStream(received.toByteArray());

                // Keeps only the last name component of baseFileName and appends it directly to
                // saveToFolder, so saveToFolder must end with a separator, as
                // AccountFileManager.getDownloadTo does.
                File pathFile = new File(accountFile.getBaseFileName());
                String filename = pathFile.getName();
                filename = saveToFolder + filename;
                File file = new File(filename);
                fos = new FileOutputStream(file);
                int ch;
                while ((ch = bis.read()) != -1) {
                    // write(int) keeps only the low eight bits, so the cast to char still writes
                    // the original byte.
                    fos.write((char)ch);
                }
                fos.flush();
                fos.close();
                result = true;
            }
            else {
                throw new IOException("Incorrect file size.");
            }
        }
        catch (Exception e) {
            // Any exception here, including a short body or a failed file write, becomes a false
            // result instead of propagating.
            result = false;
        }
        finally {
            // Closing the progress stream also closes the wrapped network stream.
            if (progressInputStream != null) progressInputStream.close();
        }
        return result;
    }

    /**
     * Identity is the server id alone, so indexOf and contains in AccountFilesState treat an old
     * local copy and a newer server copy of the same file as the same entry.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AccountFile)) return false;

        AccountFile that = (AccountFile) o;

        if (accountFileId != that.accountFileId) return false;

        return true;
    }

    /**
     * Compares every persisted field, including the version through AccountFileVersion.equals, but
     * not salesForceId or accountId, which the XML state never stores. AccountFileManager uses a
     * false result to decide that a file must be downloaded again.
     */
    public boolean equalsExactly(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AccountFile that = (AccountFile) o;

        if (accountFileId != that.accountFileId) return false;
        if (isActive != that.isActive) return false;
        if (baseFileName != null ? !baseFileName.equals(that.baseFileName) : that.baseFileName != null) return false;
        if (createDate != null ? !createDate.equals(that.createDate) : that.createDate != null) return false;
        if (description != null ? !description.equals(that.description) : that.description != null) return false;
        if (fileType != that.fileType) return false;
        if (mostRecentVersion != null ? !mostRecentVersion.equals(that.mostRecentVersion) : that.mostRecentVersion != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (sport != that.sport) return false;

        return true;
    }
}
