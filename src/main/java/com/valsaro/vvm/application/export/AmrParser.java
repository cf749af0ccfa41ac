/*
 * Turns a directory of AMR audio files, plus optional same-named TXT transcription files, into an
 * ExportData of inbox messages and base64 attachments for a LocalFolder. getData lists files by
 * extension and keeps names of 1 to 127 characters made of letters, digits, dot, dash and
 * underscore. It then keeps AMR files whose content starts with "#!AMR" and drops names the folder
 * already records as imported. Each AMR is then paired with its transcription and built into a
 * message plus attachment, with ids counting up from the folder's last id. A failure in one step
 * or file never aborts the run: it is logged and an error name is stored in Preferences via
 * setHexErrorCode, and the remaining files go on.
 */
package com.valsaro.vvm.application.export;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.mail.Address;
import com.valsaro.vvm.application.mail.Flag;
import com.valsaro.vvm.application.mail.MessagingException;
import com.valsaro.vvm.application.mail.store.LocalStore;
import com.valsaro.vvm.application.provider.AttachmentProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AmrParser {

    public static final String AMR_FILE_EXTENSION = ".amr";
    public static final String TXT_FILE_EXTENSION = ".txt";
    /**
     * String.split takes a regex, and a bare "." would match every character, so splitting needs
     * the escaped form.
     */
    private static final String FILE_NAME_SEPARATOR_REGEX = "\\.";
    public static final String FILE_NAME_SEPARATOR = ".";

    private static final String AMR_FILE_HEADER = "#!AMR";
    private static final String MIME_TYPE = "audio/amr";
    private static final int CONTENT_ENCODING = 2;
    private static final int STATUS = 0;
    /**
     * createMessage divides the file size in bytes by this with integer division, e.g. 32000 bytes
     * gives a message length of 20.
     */
    private static final int AMR_LENGTH_TO_DURATION_FACTOR = 1600;

    /**
     * Both bounds apply to the name without its last extension, as computed in
     * isProperInputFileName.
     */
    private static final int MIN_INPUT_FILENAME_LENGTH = 1;   // AMR & TXT
    private static final int MAX_INPUT_FILENAME_LENGTH = 127; // AMR & TXT
    public static final String VOICEMAIL_PREFIX = "voicemail-";
    private static final String XML_TRANSCRIPTION_TAG = "text";
    /**
     * Created once; the Context passed to the first getInstance call is the one used for every
     * later Preferences access, and contexts passed later are ignored.
     */
    private static AmrParser instance;
    private Context context;


    private AmrParser(Context context) {
        this.context = context;
    }

    public static AmrParser getInstance(Context context) {
        if (instance == null) {
            synchronized (AmrParser.class) {
                if (instance == null) {
                    instance = new AmrParser(context);
                }
            }
        }
        return instance;
    }


    /**
     * Returns null for an empty path or a null folder. filterAlreadyExisting shrinks
     * suitableAmrFiles in place, so the counts and pairing that follow only see AMR files not yet
     * imported. Greetings are always an empty list.
     */
    public ExportData getData(String directoryPath, Account account, LocalStore.LocalFolder folder) {
        if (TextUtils.isEmpty(directoryPath) || folder == null) {
            return null;
        }

        ExportData exportData = new ExportData();
        ArrayList<LocalStore.ExportMessage> inbox = new ArrayList<LocalStore.ExportMessage>();
        ArrayList<ExportAttachment> attachments = new ArrayList<ExportAttachment>();
        ArrayList<File> suitableAmrFiles = getSuitableAmrFiles(getAllFilesWithExtension(directoryPath, AMR_FILE_EXTENSION));
        filterAlreadyExisting(folder, suitableAmrFiles);
        ArrayList<File> suitableTxtFiles = filterOutWrongFileNames(getAllFilesWithExtension(directoryPath, TXT_FILE_EXTENSION));
        // Counts every entry in the directory, so AMR files dropped for a bad name, a bad header
        // or an earlier import also count as unsuitable below.
        int allFilesCount = getTotalFileCount(directoryPath);
        setHexIfUnsuitableFiles(suitableAmrFiles.size(), suitableTxtFiles.size(), allFilesCount);
        ArrayList<AmrWithTranscription> allAmrWithTranscriptions = createAmrsWithTranscriptions(suitableAmrFiles, suitableTxtFiles);
        createMessages(allAmrWithTranscriptions, account, folder, inbox, attachments);
        exportData.setInbox(inbox);
        exportData.setAttachments(attachments);
        exportData.setGreetings(new ArrayList<LocalStore.ExportMessage>());

        return exportData;
    }

    private void setHexIfUnsuitableFiles(int amrFiles, int txtFiles, int allFilesCount) {
        VVMLog.d("VVM_IMPORT", "Checking unnecessary files. suitableAmrFiles: " + amrFiles +
                        ", suitableTxtFiles: " + txtFiles +
                        ", totalFileCount: " + allFilesCount);

        // Example: 3 AMR files of which 1 was already imported, 1 TXT and 1 JPG give 5 - 2 - 1 =
        // 2, so the AMR error code is set.
        int unnecessaryFiles = allFilesCount - amrFiles - txtFiles;

        if (unnecessaryFiles > 0) {
            VVMLog.d("VVM_IMPORT", "Import folder contained unsuitable files for Import. Setting HEX error code.");
            setHexErrorCode(VVM.ErrorMessages.IMPORT_FAILURE_AMR_ERROR);
        }
    }

    /**
     * Compares names case-insensitively against the folder's imported names. Matches are collected
     * first and removed after the loop, so the list is not changed while it is iterated. If the
     * lookup fails, the list stays unfiltered and the import goes on with an error code set.
     */
    private void filterAlreadyExisting(LocalStore.LocalFolder folder, ArrayList<File> suitableAmrFiles) {
        try {
            ArrayList<String> importedFileNamesFromDb = folder.getImportedFileNamesFromDb();
            ArrayList<File> alreadyExists = new ArrayList<>();

            for (File amrFile : suitableAmrFiles) {
                for (String dbName : importedFileNamesFromDb) {
                    if (amrFile.getName().toLowerCase().equals(dbName.toLowerCase())) {
                        VVMLog.d("VVMTranscription", String.format("File %s already exists in DB. It will not be imported- to avoid duplicates.", amrFile.getName()));
                        alreadyExists.add(amrFile);
                    }
                }
            }
            suitableAmrFiles.removeAll(alreadyExists);
        } catch (MessagingException e) {
            VVMLog.e("VVMTranscription", "Filtering of already existing imported VMs failed", e);
            setHexErrorCode(VVM.ErrorMessages.IMPORT_FAILURE_OTHER_ERROR);
        }
    }

    /**
     * Every AMR file gets an entry, with an empty transcription unless a TXT matches. Names are
     * lower-cased and the extension removed, so "Msg1.AMR" pairs with "msg1.txt".
     */
    private ArrayList<AmrWithTranscription> createAmrsWithTranscriptions(ArrayList<File> allAmrFiles, ArrayList<File> allTxTFiles) {
        ArrayList<AmrWithTranscription> amrWithTranscriptions;
        amrWithTranscriptions = new ArrayList<>();

        for (File oneAmr : allAmrFiles) {
            String name = oneAmr.getName();
            AmrWithTranscription newAmr = new AmrWithTranscription(oneAmr, "");
            amrWithTranscriptions.add(newAmr);
            String pureAmrFileName = name.toLowerCase().replace(AMR_FILE_EXTENSION, "");

            for (File oneTxT : allTxTFiles) {
                String pureTxtFileName = oneTxT.getName().toLowerCase().replace(TXT_FILE_EXTENSION, "");

                if (pureAmrFileName.equals(pureTxtFileName)) {
                    String transcription = getTextFromFile(oneTxT);
                    newAmr.setTranscription(transcription);
                    // Only the first matching TXT file is read.
                    break;
                }
            }
        }
        return amrWithTranscriptions;
    }

    /**
     * Lines are joined without separators before XML parsing. After a read error, whatever text
     * was read so far is still parsed.
     */
    private String getTextFromFile(File file) {
        StringBuilder stringBuilder = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                stringBuilder.append(line);
            }
            br.close();
        } catch (IOException e) {
            VVMLog.e("VVM_IMPORT", "Reading txt file: " + file.getPath() + " failed", e);
            setHexErrorCode(VVM.ErrorMessages.IMPORT_FAILURE_TRANSCRIPTION_ERROR);
        }
        return parseXmlTranscription(stringBuilder.toString());
    }

    /**
     * Stores the error as the latest activation error name with the fixed reason "Generic". Each
     * call overwrites the previous one, so the last failure of a run is what remains.
     */
    private void setHexErrorCode(VVM.ErrorMessages messages) {
        VVMLog.d("VVM_IMPORT", "setting HEX error code");
        Preferences pref = Preferences.getPreferences(context);
        pref.setLatestActivationErrorName(messages, "Generic");
    }

    /**
     * Returns the first text event inside an element named "text" in any case, e.g.
     * "<text>hello</text>" gives "hello". A nested start tag does not clear the flag; any end tag
     * does. Returns "" when no such text exists or parsing throws.
     */
    private String parseXmlTranscription(String xmlWithTranscription) {

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(new StringReader(xmlWithTranscription));

            int eventType = xmlPullParser.getEventType();
            boolean inTextTag = false;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is read for every event but only used in the START_TAG branch, where the
                // parser supplies a name.
                String name = xmlPullParser.getName();

                if (eventType == XmlPullParser.START_TAG) {

                    if (name.equalsIgnoreCase(XML_TRANSCRIPTION_TAG)) {
                        inTextTag = true;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (inTextTag) {
                        return xmlPullParser.getText();
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    inTextTag = false;
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            VVMLog.e("VVMTranscription", "Parsing XML transcription failed" + e.toString(), e);
            setHexErrorCode(VVM.ErrorMessages.IMPORT_FAILURE_TRANSCRIPTION_ERROR);
        }
        return "";
    }

    /**
     * Keeps files in their original order and sets the AMR error code once per rejected name.
     */
    private ArrayList<File> filterOutWrongFileNames(File[] initialList) {
        ArrayList<File> potentiallyCorrect = new ArrayList<>(Arrays.asList(initialList));
        ArrayList<File> correctList = new ArrayList<>();

        for (File uncheckedFile : potentiallyCorrect) {
            String uncheckedName = uncheckedFile.getName();
            if (isProperInputFileName(uncheckedName)) {
                VVMLog.d("VVM_IMPORT", "accepting correct input fileName: " + uncheckedName);
                correctList.add(uncheckedFile);
            } else {
                VVMLog.d("VVM_IMPORT", "rejecting incorrect input fileName: " + uncheckedName + " and set HEX error code");
                setHexErrorCode(VVM.ErrorMessages.IMPORT_FAILURE_AMR_ERROR);
            }
        }
        return correctList;
    }

    /**
     * Example: "12345.1000.amr" loses 4 characters for ".amr", leaving 10, which is in range and
     * uses only allowed characters. ".amr" leaves 0 and is rejected, as is any name containing a
     * space.
     */
    private boolean isProperInputFileName(String name) {
        int nameWithoutExtensionLength = name.length() - getExtensionWithDotLength(name);

        return nameWithoutExtensionLength >= MIN_INPUT_FILENAME_LENGTH
                && nameWithoutExtensionLength <= MAX_INPUT_FILENAME_LENGTH
                && name.matches("[a-zA-Z0-9" + FILE_NAME_SEPARATOR + "\\-_]*");
    }

    /**
     * Returns the length of the last dot-separated segment plus one for the dot, or 0 when the
     * name has no dot.
     */
    private int getExtensionWithDotLength(String name) {

        if (name == null || name.isEmpty() || !name.contains(FILE_NAME_SEPARATOR)) {
            return 0;
        }

        String[] split = name.split(FILE_NAME_SEPARATOR_REGEX);

        return split.length > 0 ?
                split[split.length - 1].length() + 1 : 0;
    }


    /**
     * Names are checked before any content is read, so badly named files are never loaded into
     * memory.
     */
    private ArrayList<File> getSuitableAmrFiles(File[] allAmrFiles) {
        ArrayList<File> correctlyNamedAmrFiles = filterOutWrongFileNames(allAmrFiles);
        return filterAmrsWithWrongHeader(correctlyNamedAmrFiles);
    }

    /**
     * Reads each whole file into memory to check its first bytes. A file that cannot be read is
     * dropped without setting an error code.
     */
    private ArrayList<File> filterAmrsWithWrongHeader(ArrayList<File> potentialAmrFiles) {

        ArrayList<File> amrsWithCorrectHeader = new ArrayList<>();

        for (File potentialAmr : potentialAmrFiles) {

            try {
                byte[] input = FileUtils.readFileToByteArray(potentialAmr);

                if (checkAmrFormat(input)) {
                    amrsWithCorrectHeader.add(potentialAmr);
                } else {
                    VVMLog.d("VVM_IMPORT", "File = " + potentialAmr.getPath() + " is not an AMR file !");
                    setHexErrorCode(VVM.ErrorMessages.IMPORT_FAILURE_AMR_ERROR);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return amrsWithCorrectHeader;
    }

    private File[] getAllFilesWithExtension(final String directoryPath, final String extension) {
        File directory = new File(directoryPath);

        return directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // The extension constants are lower case, so lower-casing the name makes the match
                // case-insensitive.
                return filename.toLowerCase().endsWith(extension);
            }
        });

    }

    /**
     * Counts every entry listed, subdirectories included.
     */
    private int getTotalFileCount(String directoryPath) {
        File directory = new File(directoryPath);
        File[] allFiles = directory.listFiles();
        return allFiles.length;
    }


    /**
     * Message ids are the folder's last id + 1 + list position, e.g. a last id of 41 with three
     * pairs gives 42, 43 and 44. A pair that fails still uses up its id. Any exception for one
     * pair is logged, sets the AMR error code and skips only that pair.
     */
    private void createMessages(ArrayList<AmrWithTranscription> amrWithTranscriptions, Account account, LocalStore.LocalFolder folder, List<LocalStore.ExportMessage> inbox, List<ExportAttachment> attachments) {
        long existingMessagesCount = folder.getLastId() + 1L;

        for (int i = 0; i < amrWithTranscriptions.size(); i++) {

            AmrWithTranscription parsedPair = amrWithTranscriptions.get(i);
            try {
                byte[] content = FileUtils.readFileToByteArray(parsedPair.getAmrFile());
                long messageId = existingMessagesCount + i;
                ExportAttachment attachment = createAttachment(parsedPair, account, content, messageId);
                attachments.add(attachment);
                LocalStore.ExportMessage message = createMessage(parsedPair, attachment, folder, messageId);
                inbox.add(message);

            } catch (Exception e) {
                VVMLog.d("VVM_IMPORT", "Unable to read file = " + parsedPair.getAmrFile().getPath(), e);
                setHexErrorCode(VVM.ErrorMessages.IMPORT_FAILURE_AMR_ERROR);
            }
        }

    }

    /**
     * Needs more than 5 bytes, so a file holding only the 5-byte header is rejected. The first 5
     * bytes are decoded with the platform default charset and compared to "#!AMR".
     */
    private boolean checkAmrFormat(byte[] input) {

        if (input.length > 5) {
            byte[] start = Arrays.copyOfRange(input, 0, 5);
            String header = new String(start);
            return header.startsWith(AMR_FILE_HEADER);
        } else {
            return false;
        }
    }

    /**
     * Sender and date come from the file name with ".amr" removed in any case. A ParseException or
     * NumberFormatException from here reaches createMessages, which skips the pair.
     */
    private LocalStore.ExportMessage createMessage(AmrWithTranscription parsedPair, ExportAttachment attachment, LocalStore.LocalFolder folder, long messageId) throws MessagingException, ParseException {
        LocalStore.ExportMessage message = folder.createEmptyExportMessage(messageId);
        long fileLength = parsedPair.getAmrFile().length();
        String amrFileName = parsedPair.getAmrFile().getName();
        String senderNumber = amrFileName.replaceAll("(?i)" + Pattern.quote(AMR_FILE_EXTENSION), "");
        Date messageDate = new Date();

        // With the prefix, the part after it is parsed with the pattern yyyyMMddkkmmss only when
        // it is exactly 14 characters long. Otherwise the date stays the current time. The sender
        // becomes "unknown" either way.
        if (senderNumber.contains(VOICEMAIL_PREFIX)) {
            String[] splitByPrefix = senderNumber.split(VOICEMAIL_PREFIX);
            if (splitByPrefix.length > 1) {
                String sentReceivedDateString = splitByPrefix[1];
                if (sentReceivedDateString.length() == 14) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddkkmmss", Locale.ENGLISH);
                    messageDate = simpleDateFormat.parse(sentReceivedDateString);
                }
            }
            senderNumber = "unknown";
        } else if (senderNumber.contains(FILE_NAME_SEPARATOR)) {

            String[] phoneNumberAndDate = senderNumber.split(FILE_NAME_SEPARATOR_REGEX);
            senderNumber = phoneNumberAndDate[0];
            String timestampInSeconds = phoneNumberAndDate[1];
            long timestampInMillis = Long.parseLong(timestampInSeconds) * 1000;
            messageDate = new Date(timestampInMillis);
        }
        // A name with neither the prefix nor a dot is used whole as the sender, and the date is
        // the current time.
        message.setFrom(new Address(senderNumber));
        // Imported messages are marked fully downloaded, unread, not deleted and imported.
        message.setFlagInternal(Flag.X_DOWNLOADED_FULL, true);
        message.setFlagInternal(Flag.X_DOWNLOADED_PARTIAL, true);
        message.setFlagInternal(Flag.DELETED, false);
        message.setFlagInternal(Flag.SEEN, false);
        message.setFlagInternal(Flag.IMPORTED, true);
        message.setInternalDate(messageDate);
        message.setSentDate(messageDate);
        message.setSize((int) fileLength);
        // The cast applies before the division, so this is the truncated int size divided by 1600.
        message.setMessageLength((int) fileLength / AMR_LENGTH_TO_DURATION_FACTOR);
        message.setTextContent(parsedPair.getTranscription());
        // filterAlreadyExisting compares AMR file names against the folder's imported names,
        // case-insensitively.
        message.setImportedFileName(amrFileName);
        message.setExportAttachment(attachment);
        return message;
    }

    /**
     * The attachment carries the whole file as base64, a content URI built from the account and
     * message id, and the source path as store data. The size is the file length cast to int.
     */
    private ExportAttachment createAttachment(AmrWithTranscription parsedPair, Account account, byte[] amrInBytes, long messageId) {
        ExportAttachment attachment = new ExportAttachment();
        File amrFile = parsedPair.getAmrFile();
        int size = (int) amrFile.length();
        attachment.setContentEncoding(CONTENT_ENCODING);
        attachment.setContent_uri(AttachmentProvider.getAttachmentUri(account, messageId).toString());
        attachment.setDataBase64(Base64.encodeToString(amrInBytes, Base64.DEFAULT));
        attachment.setMessageId((int) messageId);
        attachment.setMime_type(MIME_TYPE);
        attachment.setName(amrFile.getName());
        attachment.setStatus(STATUS);
        attachment.setSize(size);
        attachment.setStoreData(amrFile.getPath());
        return attachment;
    }

    /**
     * Writes a document whose single root element, "text", holds the given text, which is the form
     * parseXmlTranscription reads back. Returns true when the file is written, false when building
     * or transforming the document fails.
     */
    public boolean writeXmlFileWithTranscription(File xmlFile, String text) {
        try {
            DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element textElement = doc.createElement(XML_TRANSCRIPTION_TAG);
            Text transcription = doc.createTextNode(text);

            textElement.appendChild(transcription);
            doc.appendChild(textElement);

            Source source = new DOMSource(doc);
            Result result = new StreamResult(xmlFile);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(source, result);
            return true;
        } catch (ParserConfigurationException | TransformerException e) {
            VVMLog.d("VVM_IMPORT", "Unable to write XML file = " + xmlFile.getName(), e);
            return false;
        }
    }

}
