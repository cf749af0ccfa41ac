/*
 * Wraps the voicemail mailbox REST API for the app: one OkHttp client carries auth, header,
 * error-handling and user-agent interceptors plus a token authenticator, and Retrofit turns it
 * into the NMSRestService proxy. Public methods set and clear flags, upload greetings as multipart
 * requests, fetch, delete and download objects, page through message sync results, and read quotas
 * and the service profile. Mock configuration can replace the greeting upload and sync responses,
 * and in debug builds the profile response. When the authenticator gets a new token it calls
 * onNewSITToken, which stores the token in the auth interceptor so later requests carry it. The
 * same httpClient serves both the Retrofit calls and the raw OkHttp calls in deleteMessage and
 * downloadContent.
 */
package com.valsaro.vvm.nms.rest;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.valsaro.vvm.Build;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.brands.BrandInfo;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.config.MockData;
import com.valsaro.vvm.application.config.WsgResponse;
import com.valsaro.vvm.application.mail.Flag;
import com.valsaro.vvm.nms.api.NMS;
import com.valsaro.vvm.nms.model.ModelUtils;
import com.valsaro.vvm.nms.model.VVMQuotaStatusResponse;
import com.valsaro.vvm.nms.model.VVMServiceProfileResponse;
import com.valsaro.vvm.nms.model.json.Attribute;
import com.valsaro.vvm.nms.model.json.AttributeNames;
import com.valsaro.vvm.nms.model.json.Attributes;
import com.valsaro.vvm.nms.model.json.BooleanResponse;
import com.valsaro.vvm.nms.model.json.Flags;
import com.valsaro.vvm.nms.model.json.MessageObject;
import com.valsaro.vvm.nms.model.json.MessageWrapper;
import com.valsaro.vvm.nms.rest.json.GreetingDepositResponse;
import com.valsaro.vvm.nms.rest.json.NMSMessageList;
import com.valsaro.vvm.nms.rest.json.NMSSyncRequest;
import com.valsaro.vvm.nms.rest.json.VVMQuotaStatusWrapper;
import com.valsaro.vvm.nms.rest.json.VVMServiceProfileWrapper;
import com.valsaro.vvm.nms.rest.security.CertificateUtil;
import com.valsaro.vvm.nms.rest.security.NmsSecurity;
import com.valsaro.vvm.sit.SITController;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.BufferedSource;

import org.apache.commons.io.IOUtils;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Implements the authenticator's listener so that token refreshes are written back into this
 * instance's AuthInterceptor.
 */
public class NMSService implements NMS, SITAuthenticator.Listener {

    /**
     * Page size for each sync request. handleSyncRequest keeps following cursors, so the total
     * number of messages returned is not limited to this.
     */
    public static final int MAX_MESSAGES_CHUNK = 10;
    /**
     * Encoded once when the class loads and then passed as a flag label to setFlag and clearFlag.
     */
    public static final String ACTIVE_GREETING_FLAG = URLEncoder.encode(Flag.CNS_GREETING_ON.getLabel());
    /**
     * The action and the two extras below are what sendHandleVvmServiceProfileResponseCode
     * broadcasts after a profile update.
     */
    public static final String ACTION_HANDLE_VVM_SERVICE_PROFILE_RESPONSE_CODE = "com.valsaro.vvm.intent.action.ACTION_HANDLE_VVM_SERVICE_PROFILE_RESPONSE_CODE";
    public static final String EXTRA_IS_VVM_ON = "com.valsaro.vvm.IS_VVM_ON";
    public static final String EXTRA_RESPONSE_CODE = "com.valsaro.vvm.EXTRA_RESPONSE_CODE";
    /**
     * Action broadcast by depositGreeting when the upload answers 404.
     */
    public static final String GREETING_UPLOAD_FAILED_404_BROADCAST = "GreetingUploadFailed404Broadcast";
    private static final String TAG = NMSService.class.getSimpleName();


    /**
     * Retrofit proxy created in the constructor. Every Retrofit-based method depends on it.
     */
    private NMSRestService service;
    private Context context;
    /**
     * Already in URL form from BoxId.forUrl. It is inserted into request paths and into folderURL.
     */
    private String boxId;
    private BrandInfo brandInfo;
    private String baseURL;
    /**
     * Assigned as a side effect of buildRestService. Because the raw delete and download calls
     * reuse it, they get the same interceptors and authenticator as the Retrofit calls.
     */
    private OkHttpClient httpClient;
    /**
     * Holds the current token. setSITToken replaces it.
     */
    private AuthInterceptor authInteceptor;
    private SITAuthenticator sitAuthenticator;
    private HeaderInterceptor headerInterceptor;
    /**
     * Kept as a field so the reason-phrase accessors can query the last error it recorded.
     */
    private ErrorHandlerInterceptor errorHandlerInterceptor;

    /**
     * The fields must be assigned before buildRestService runs, because buildClient reads context
     * and brandInfo and Retrofit reads baseURL.
     */
    public NMSService(Context context, BrandInfo brand, String baseURL, BoxId boxId) {
        this.context = context;
        this.boxId = boxId.forUrl();
        this.baseURL = baseURL;
        this.brandInfo = brand;
        service = buildRestService();
    }

    /**
     * Protected so a subclass can supply its own proxy. Retrofit rejects a baseUrl that does not
     * end in "/", and folderURL also relies on that slash when it appends boxId.
     */
    protected NMSRestService buildRestService() {
        httpClient = buildClient();
        return new Retrofit.Builder()
                .baseUrl(baseURL)
                .client(httpClient)
                .addConverterFactory(new ToStringConverterFactory())
                .build()
                .create(NMSRestService.class);
    }

    /**
     * Application interceptors run in the order they are added, so each later one sees the headers
     * set by the earlier ones. OkHttp calls the authenticator when a response requests
     * authentication. Each timeout is read from device config with 10000 ms passed in.
     */
    protected OkHttpClient buildClient() {
        sitAuthenticator = new SITAuthenticator(new SITController(context, brandInfo), this);
        authInteceptor = new AuthInterceptor();
        headerInterceptor = new HeaderInterceptor();
        errorHandlerInterceptor = new ErrorHandlerInterceptor(context, sitAuthenticator);
        long connectionTimeout = ConfigProviderManager.getDeviceConfig().restConnectionTimeout(10000L);
        long restReadTimeout = ConfigProviderManager.getDeviceConfig().restReadTimeout(10000L);
        long restWriteTimeout = ConfigProviderManager.getDeviceConfig().restWriteTimeout(10000L);
        VVMLog.d("VVM", "Setting time outs for REST calls:\n" +
                "Connection timeout: " + connectionTimeout + "ms\n" +
                "Read timeout: " + restReadTimeout + "ms\n" +
                "Write timeout: " + restWriteTimeout + "ms");
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .addInterceptor(authInteceptor)
                .addInterceptor(headerInterceptor)
                .addInterceptor(errorHandlerInterceptor)
                .addInterceptor(new UserAgentInterceptor(context))
                .authenticator(sitAuthenticator)
                .connectTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(restReadTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(restWriteTimeout, TimeUnit.MILLISECONDS);
        // Security settings are applied to the builder before build(), so they are part of the one
        // shared client.
        NmsSecurity sec = new NmsSecurity(context);
        sec.makeSecure(clientBuilder);
        // Added after all other interceptors, so in debug builds the log shows the request as
        // those interceptors left it.
        addRequestLogging(clientBuilder);
        return clientBuilder.build();
    }

    /**
     * Does nothing in release builds. At BODY level, full request and response bodies are logged.
     */
    private void addRequestLogging(OkHttpClient.Builder clientBuilder) {
        if (!Build.DEBUG) {
            return;
        }

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        clientBuilder.addInterceptor(interceptor);
    }


    /**
     * Returns null only if Retrofit yields no response. A non-2xx answer is reported through the
     * BooleanResponse success flag and status code, not thrown.
     */
    @Override
    public BooleanResponse setFlag(String sourceUri, String flagLabel) throws IOException {
        Response<Void> response = service.setFlag(buildFlagUrl(sourceUri, flagLabel)).execute();
        if (response == null) {
            return null;
        }
        return new BooleanResponse(response.isSuccessful(), response.code());
    }

    /**
     * Mirrors setFlag on the clearFlag endpoint, using the same URL shape.
     */
    @Override
    public BooleanResponse clearFlag(String sourceUri, String flagLabel) throws IOException {
        Response<Void> response = service.clearFlag(buildFlagUrl(sourceUri, flagLabel)).execute();
        if (response == null) {
            return null;
        }
        return new BooleanResponse(response.isSuccessful(), response.code());
    }

    public static String buildFlagUrl(String sourceUri, String flagLabel) {
        if (TextUtils.isEmpty(sourceUri) || TextUtils.isEmpty(flagLabel)) {
            return "";
        }
        StringBuilder sb = new StringBuilder(sourceUri.length() + 64);
        sb.append(sourceUri);
        if (!sourceUri.endsWith("/")) {
            sb.append("/");
        }
        sb.append("flags/").append(URLEncoder.encode(flagLabel));
        return sb.toString();
    }

    /**
     * Builds the JSON metadata part and the base64 audio part, sends them as a multipart upload
     * and returns the resourceURL from the server's reference. It returns null for a null message,
     * a missing or empty attachment, or a 404.
     */
    @Override
    public String depositGreeting(MessageObject message) throws IOException {
        if (message == null) {
            return null;
        }

        MessageWrapper request = createGreetingMessageForUpload(message);
        RequestBody body = createAttachment(message);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), JsonConverter.toJson(request));

        // The body is null when the message has no attachment URI or the attachment could not be
        // read.
        if (body == null || requestBody == null) {
            return null;
        }

        Response<String> response = createGreetingResponse(request, body, requestBody);
        GreetingDepositResponse body2 = null;
        if (response == null) {
            VVMLog.w("VVM", "greeting response == null, not logging to Flurry");
        } else {
            VVMLog.d("VVM", "create greeting response: " + response.code());
            // Only a 404 is handled specially: it logs an external event, broadcasts
            // GREETING_UPLOAD_FAILED_404_BROADCAST and stops.
            if ( !response.isSuccessful() && response.code() == 404){
                logGreeting404ToFlurry(response);
                if (context != null) {
                    Intent intent = new Intent(GREETING_UPLOAD_FAILED_404_BROADCAST);
                    context.sendBroadcast(intent);
                }
                return null;
            }
            body2 = JsonConverter.fromJson(response.body(), GreetingDepositResponse.class);
        }


        // Returns null when the body did not parse or carries no reference.
        return body2 != null && body2.reference != null ? body2.reference.resourceURL : null;
    }

    /**
     * When mock config defines a greeting upload, no request is sent. Instead an error response is
     * built with the configured code and an empty body. Retrofit's Response.error accepts only
     * codes of 400 or above, and a mocked 404 drives the broadcast path in depositGreeting.
     */
    private Response<String> createGreetingResponse(MessageWrapper request, RequestBody body, RequestBody requestBody) throws IOException {
        if (MockData.getInstance().getWsgConfig().hasGreetingUpload()) {
            return Response.error(MockData.getInstance().getWsgConfig().getGreetingUpload().getCode(),
                    new ResponseBody() {
                        @Override
                        public MediaType contentType() {
                            return null;
                        }

                        @Override
                        public long contentLength() {
                            return 0;
                        }

                        @Override
                        public BufferedSource source() {
                            return null;
                        }
                    });
        } else {
            // Sends two form parts named "root-fields" (the JSON) and "attachments" (the audio),
            // each with no filename.
            return getGreetingResponse(request,
                    MultipartBody.Part.createFormData("root-fields", null, requestBody),
                    MultipartBody.Part.createFormData("attachments", null, body));
        }
    }

    /**
     * Reports the HTTP status as a string parameter of the "Greeting error" event.
     */
    private void logGreeting404ToFlurry(Response<String> response) {
        Map<String, String> externalLoggerParams = new HashMap<>();
        String greetingErrorCode = getErrorCode(response);
        externalLoggerParams.put("Greeting error code", greetingErrorCode);
        ExternalLogger.logEvent("Greeting error", externalLoggerParams);
        VVMLog.d("VVM", "create greeting error, logging response code to Flurry: " + greetingErrorCode);
    }

    private String getErrorCode(Response<String> response) {
        return response != null ? String.valueOf(response.code()) : null;
    }

    /**
     * Protected so a subclass can replace the actual network call.
     */
    protected Response<String> getGreetingResponse(MessageWrapper request, MultipartBody.Part requestBody, MultipartBody.Part attachment) throws IOException {
        return service.depositGreeting(boxId, requestBody, attachment).execute();
    }

    /**
     * Returns null when the message has no attachment URI or the loaded content is empty or
     * unreadable.
     */
    private RequestBody createAttachment(MessageObject message) {
        String uri = getAttachmentUri(message);
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        String attachment = loadAttachment(Uri.parse(uri));
        if (TextUtils.isEmpty(attachment)) {
            return null;
        }
        return buildMultiPartRequestBody(attachment);
    }

    /**
     * Returns "" when there are no payload parts. More or fewer than exactly one part throws
     * IllegalArgumentException, which propagates out of depositGreeting.
     */
    private String getAttachmentUri(MessageObject message) {
        if (message == null || message.payloadPart == null) {
            return "";
        }
        if (message.payloadPart.length != 1) {
            throw new IllegalArgumentException("Greeting message should have one attachment");
        }
        return message.payloadPart[0].href;
    }

    /**
     * Wraps the base64 text as an audio/amr part. Its headers declare the filename greeting.amr
     * and base64 transfer encoding, so the server decodes the text back to audio.
     */
    protected RequestBody buildMultiPartRequestBody(String attachment) {
        if (TextUtils.isEmpty(attachment)) {
            return null;
        }
        final String fileName = "greeting.amr";
        final Headers headers = new Headers.Builder()
                .add("Content-Disposition", "attachment; filename=\"" + fileName + "\"")
                .add("Content-Transfer-Encoding", "base64")
                .build();

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        if (attachment != null) {
            RequestBody body = RequestBody.create(MediaType.parse("audio/amr"), attachment);
            multipartBuilder.addPart(headers, body);
        }
        return multipartBuilder.build();
    }

    /**
     * Copies the date, subject and duration attributes, the correlation id as Message-Id and the
     * flags from the source message. The parent folder path is fixed and the greeting type is set
     * to normal. message.flags must be non-null here.
     */
    private MessageWrapper createGreetingMessageForUpload(MessageObject message) {
        MessageWrapper result = new MessageWrapper();
        result.object = new MessageObject();
        result.object.parentFolderPath = "/VV-Mail/Greetings";

        result.object.attributes = new Attributes();
        result.object.attributes.attribute = Arrays.asList(
                copy(AttributeNames.DATE, message),
                Attribute.attr(AttributeNames.X_CNS_GREETING_TYPE, "normal-greeting"),
                copy(AttributeNames.SUBJECT, message),
                Attribute.attr("Message-Id", message.correlationId),
                Attribute.attr("MIME-Version", "1.0"),
                copy(AttributeNames.CONTENT_DURATION, message)
        );
        result.object.flags = new Flags();
        result.object.flags.flag = message.flags.flag;

        return result;
    }

    /**
     * Reuses the same attribute name and takes the message's single value for it.
     */
    private Attribute copy(AttributeNames key, MessageObject message) {
        return Attribute.attr(key, message.getSingleAttribute(key));
    }

    /**
     * Reads the whole content URI into memory and base64-encodes it. Android's DEFAULT flag
     * inserts line breaks into the output. An IOException is logged and turned into null.
     */
    protected String loadAttachment(Uri uri) {
        try {
            VVMLog.d("VVM", "Loading attachment from uri " + uri);
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            byte[] data = IOUtils.toByteArray(inputStream);
            return Base64.encodeToString(data, Base64.DEFAULT);
        } catch (IOException e) {
            VVMLog.w("VVM", "Error loading attachment from " + uri, e);
            return null;
        }
    }

    /**
     * Returns null for an empty URL, a missing or failed response, or a body that does not parse.
     * Otherwise it returns the inner object of the wrapper.
     */
    @Override
    public MessageObject getMessage(String url) throws IOException {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Response<String> response = getMessageWrapperResponse(url);
        if (response == null || !response.isSuccessful()) {
            return null;
        }
        MessageWrapper message = JsonConverter.fromJson(response.body(), MessageWrapper.class);
        return message == null ? null : message.object;
    }

    /**
     * Protected so a subclass can replace the network call.
     */
    protected Response<String> getMessageWrapperResponse(String url) throws IOException {
        return service.getMessage(url).execute();
    }

    /**
     * Sends a plain OkHttp DELETE to an absolute URL through the shared client. A malformed URL
     * makes Request.Builder throw IllegalArgumentException, which is caught and gives false like
     * any I/O error. The finally block closes the body so the connection is released.
     */
    @Override
    public boolean deleteMessage(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        okhttp3.Response response = null;
        try {
            Request request = new Request.Builder().url(url).delete().build();
            response = httpClient.newCall(request).execute();
            return response != null && response.isSuccessful();
        } catch (IOException | IllegalArgumentException e) {
            VVMLog.w("VVM", "Error deleting object @ " + url, e);
            return false;
        } finally {
            closeBody(response);
        }
    }

    /**
     * Syncs the whole box starting with a page of MAX_MESSAGES_CHUNK objects. Further pages come
     * from the cursor loop.
     */
    @Override
    public List<MessageObject> getMessages(long syncToken) throws IOException {
        return getMessagesForRequest(new NMSSyncRequest(MAX_MESSAGES_CHUNK));
    }

    /**
     * Same as getMessages but limited to one folder, which is given by its absolute URL.
     */
    @Override
    public List<MessageObject> getMessagesInFolder(String folderId, long syncToken) throws IOException {
        return getMessagesForRequest(new NMSSyncRequest(MAX_MESSAGES_CHUNK, folderURL(folderId)));
    }

    /**
     * Delegates to getFolderQuota with a fixed folder identifier.
     */
    public VVMQuotaStatusResponse getInboxQuota() throws IOException {
        return getFolderQuota("27a29814-dd8f-43ee-b768-19af98bf1d07");
    }

    /**
     * Delegates to getFolderQuota with a different fixed folder identifier.
     */
    public VVMQuotaStatusResponse getGreetingsQuota() throws IOException {
        return getFolderQuota("c1a7c823-fdd1-4857-8d44-b315444d2a83");
    }

    /**
     * Always carries the HTTP code. On success it adds the parsed folder quota if the body parses.
     * On failure it stores the error body text, which reading consumes. Returns null only without
     * a response.
     */
    public VVMQuotaStatusResponse getFolderQuota(@NonNull String folder) throws IOException {
        Response<String> response = service.getQuota(boxId, folder).execute();
        if (response == null) {
            return null;
        }
        VVMQuotaStatusResponse quotaResponse = new VVMQuotaStatusResponse(response.code());
        if (response.isSuccessful()) {
            VVMQuotaStatusWrapper wrapper = JsonConverter.fromJson(response.body(), VVMQuotaStatusWrapper.class);
            if (wrapper != null) {
                quotaResponse.quota = wrapper.folder;
            }
        } else {
            quotaResponse.error = response.errorBody().string();
            VVMLog.d(TAG, "Getting VVM Quota failed! Box id: " + boxId + ", folder: " + folder);
        }
        return quotaResponse;
    }

    /**
     * Sets the active-greeting flag on the greeting when active is true and clears it otherwise.
     */
    @Override
    public void greetingFlag(String greetingURI, boolean active) throws IOException {
        if (active) {
            setFlag(greetingURI, ACTIVE_GREETING_FLAG);
        } else {
            clearFlag(greetingURI, ACTIVE_GREETING_FLAG);
        }
    }

    /**
     * A configured mock sync response takes precedence over the network.
     */
    private List<MessageObject> getMessagesForRequest(NMSSyncRequest syncRequest) throws IOException {
        return MockData.getInstance().getWsgConfig().hasSyncResponse() ? handleMockedSync() : handleSyncRequest(syncRequest);
    }

    /**
     * A mocked non-2xx code yields an empty list. An unparseable body yields null. Otherwise the
     * mocked page is returned as a single page, and its cursor is never followed.
     */
    private List<MessageObject> handleMockedSync() {
        WsgResponse syncResponse = MockData.getInstance().getWsgConfig().getSyncConfig();
        VVMLog.w("VVM", "Mocked sync message with request code: " + syncResponse.getCode());
        if(isMockedSyncCodeUnsuccessful(syncResponse.getCode())){
            VVMLog.w("VVM", "Mocked empty sync body, object or object list for boxId " + boxId);
            return Collections.EMPTY_LIST;
        } else {
            VVMLog.w("VVM", "Parsing mocked sync body: " + syncResponse.getBody());
            NMSMessageList nmsMessageList = convertMockedBodyFromJson(syncResponse.getBody());
            return nmsMessageList != null ? appendResult(null, nmsMessageList, boxId) : null;
        }
    }

    /**
     * For example, 204 is successful, while 199 and 302 are not.
     */
    private boolean isMockedSyncCodeUnsuccessful(Integer code) {
        return code >= 300 || code < 200;
    }

    /**
     * Any parse exception is logged and turned into null, so a bad mock body cannot crash the
     * sync.
     */
    private NMSMessageList convertMockedBodyFromJson(String syncResponse) {
        try {
            NMSMessageList messageList = JsonConverter.fromJson(syncResponse, NMSMessageList.class);
            VVMLog.w("VVM", "Mocked sync body parsing finished");
            return messageList;
        } catch (Exception e) {
            VVMLog.w("VVM", "Invalid mocked sync body", e);
            return null;
        }
    }

    /**
     * Fetches one page, appends its objects, copies the returned cursor into the request and
     * repeats until the cursor is null. Example: a first page of 10 with cursor "c1" and a second
     * page of 3 with a null cursor returns 13 messages. If the second request fails, null is
     * returned and the first 10 are dropped.
     */
    private List<MessageObject> handleSyncRequest(NMSSyncRequest syncRequest) throws IOException {
        Response<String> response = createMessagesResponse(syncRequest);
        List<MessageObject> result = null;

        // Any non-null seed lets the first iteration run. Only the cursor from a response can end
        // the loop.
        String nextCursor = "";
        while (response != null && response.isSuccessful() && nextCursor != null) {
            NMSMessageList nmsMessageList = JsonConverter.fromJson(response.body(), NMSMessageList.class);
            // Any page with a missing body, object list or object array returns an empty list,
            // dropping the pages already collected.
            if(isResponseBodyInvalid(nmsMessageList)){
                VVMLog.w("VVM", "Received empty body, object or object list for boxId " + boxId);
                return Collections.EMPTY_LIST;
            }
            result = appendResult(result, nmsMessageList, boxId);
            nextCursor = nmsMessageList.objectList.cursor;
            if (nextCursor != null) {
                // The same request object is mutated and re-sent, so only fromCursor changes
                // between pages.
                syncRequest.selectionCriteria.fromCursor = nextCursor;
                response = createMessagesResponse(syncRequest);
            }
        }
        // Null also covers a failed first request, where result was never set.
        return response != null && response.isSuccessful() ? result : null;
    }

    private Response<String> createMessagesResponse(NMSSyncRequest syncRequest) throws IOException {
        return service.getAllMessages(boxId, JsonConverter.toJson(syncRequest)).execute();
    }

    private boolean isResponseBodyInvalid(NMSMessageList nmsMessageList) {
        return nmsMessageList == null || nmsMessageList.objectList == null || nmsMessageList.objectList.object == null;
    }

    /**
     * In debug builds a usable mock is returned before any request is sent. A null attributeName
     * requests the complete profile. Only a parsed success returns early without logging. A
     * success whose body does not parse falls through and is returned with no profile, and the
     * failure is logged.
     */
    public VVMServiceProfileResponse getVVMServiceProfile(@Nullable String attributeName) throws IOException {
        if (Build.DEBUG) {
            VVMServiceProfileResponse mockedResponse =
                    mockVVMServiceProfileResponse(ConfigProviderManager.getInstance().getWsgProfileResponse());
            if (mockedResponse != null) return mockedResponse;
        }
        Response<String> response = service.getVVMServiceProfile(boxId, attributeName).execute();
        if (response == null) {
            return null;
        }
        VVMServiceProfileResponse retrieveProfileResponse = new VVMServiceProfileResponse(response.code());
        if (response.isSuccessful()) {
            VVMServiceProfileWrapper vvmServiceProfileWrapper = JsonConverter.fromJson(response.body(), VVMServiceProfileWrapper.class);
            if (vvmServiceProfileWrapper != null) {
                retrieveProfileResponse.profile = vvmServiceProfileWrapper.vvmserviceProfile;
                return retrieveProfileResponse;
            }
        } else {
            retrieveProfileResponse.error = response.errorBody().string();
        }
        String attributeNameToLog = attributeName == null ? "complete profile" : attributeName;
        VVMLog.d(TAG, "Getting VVM profile failed! Box id: " + boxId + ", attribute: " + attributeNameToLog);
        return retrieveProfileResponse;
    }

    /**
     * Returns null when there is no mock, or when a 200 mock body fails to parse, so the caller
     * then uses the network. A non-200 code, or 200 with an empty body, yields a response with
     * only that code.
     */
    public VVMServiceProfileResponse mockVVMServiceProfileResponse(WsgResponse profileResponse) {
        VVMServiceProfileResponse result = null;
        if(profileResponse == null) return null;
        result = new VVMServiceProfileResponse(profileResponse.getCode());
        if(200 == profileResponse.getCode() && !TextUtils.isEmpty(profileResponse.getBody())){
            VVMServiceProfileWrapper mockedProfage = JsonConverter.fromJson(profileResponse.getBody(), VVMServiceProfileWrapper.class);
            if(mockedProfage != null) {
                VVMLog.d(TAG, "VVMServiceProfile response is taken from mock");
                VVMLog.d(TAG, "Mocked Profile: " + mockedProfage.vvmserviceProfile);
                result.profile = mockedProfage.vvmserviceProfile;
            } else {
                return null;
            }
        } else {
            VVMLog.d(TAG, "VVMServiceProfile response is taken from mock, with code=" + profileResponse.getCode());
        }

        return result;
    }

    /**
     * Logs the issuer, the certificate details and the base64 encoding of each peer certificate
     * from the TLS handshake. Errors on one certificate are logged and the loop goes on.
     */
    private void dumpResponseCertificates(Response<VVMServiceProfileWrapper> response) {
        List<Certificate> certList = response.raw().handshake().peerCertificates();
        for (Certificate cert : certList) {
            X509Certificate x509Cert = (X509Certificate) cert;
            VVMLog.d("issuer", x509Cert.getIssuerDN().getName());
            try {
                CertificateUtil.logCert(x509Cert);
                VVMLog.d("B64", CertificateUtil.encodeCert(x509Cert));
            } catch (Exception e) {
                VVMLog.e("CertDump", "Error", e);
            }
        }
    }

    /**
     * Shares one endpoint with updateVVMPIN and reports only success or failure.
     */
    public boolean updateVVMEmailAddress(VVMServiceProfileWrapper wrapper) throws IOException {
        Response<Void> response = service.updateVVMPINOrEmailAddress(boxId, JsonConverter.toJson(wrapper)).execute();
        return responseResult(response, "Updating VVM profile email address failed! " + wrapper.toString());
    }

    /**
     * Returns the raw response so the caller can inspect the status code. A failure is also
     * logged.
     */
    public Response<Void> updateVVMPIN(VVMServiceProfileWrapper wrapper) throws IOException {
        Response<Void> response = service.updateVVMPINOrEmailAddress(boxId, JsonConverter.toJson(wrapper)).execute();
        responseResult(response, "Updating VVM profile PIN failed! " + wrapper.toString());
        return response;
    }

    /**
     * Broadcasts the status code before the result is computed. isVvmOn is true only when the
     * first VVMOn value equals "true" exactly, so ["TRUE"] gives false.
     */
    public boolean updateVVMServiceProfile(VVMServiceProfileWrapper wrapper) throws IOException {
        Response<Void> response = service.updateVVMServiceProfile(boxId, JsonConverter.toJson(wrapper)).execute();
        String[] vvmOnAttribute = ModelUtils.getAttributeValues(wrapper.vvmserviceProfile.attributes, "VVMOn");
        boolean isVvmOn = (vvmOnAttribute != null && vvmOnAttribute.length > 0) && vvmOnAttribute[0].equals("true");
        sendHandleVvmServiceProfileResponseCode(response.code(), isVvmOn);
        return responseResult(response, "Updating VVM profile failed! " + wrapper.toString());
    }

    /**
     * A null response counts as failure. The message is logged only on failure.
     */
    private boolean responseResult(Response<Void> response, String failMessage) {
        boolean result = response != null && response.isSuccessful();
        if (!result) {
            VVMLog.d(TAG, failMessage);
        }
        return result;
    }

    /**
     * Sends the status code and the VVM-on state under the action and extras declared at the top
     * of the class.
     */
    public void sendHandleVvmServiceProfileResponseCode(int responseCode, boolean isVvmOn) {
        Intent intent = new Intent(ACTION_HANDLE_VVM_SERVICE_PROFILE_RESPONSE_CODE);
        intent.putExtra(EXTRA_RESPONSE_CODE, responseCode);
        intent.putExtra(EXTRA_IS_VVM_ON, isVvmOn);
        context.sendBroadcast(intent);
    }

    /**
     * Creates the list on the first page. addAll copies the array's elements into an ArrayList, so
     * later pages can be appended.
     */
    private List<MessageObject> appendResult(List<MessageObject> result, NMSMessageList wrapper, String boxId) {
        if (result == null) {
            result = new ArrayList<>();
        }
        result.addAll(Arrays.asList(wrapper.objectList.object));
        return result;
    }

    private String folderURL(String folderId) {
        return baseURL + boxId + "/folders/" + folderId;
    }

    /**
     * Media types starting with "text" return the raw body bytes. Any other type is read as base64
     * text and decoded, for example an audio part. Invalid base64 makes Base64.decode throw
     * IllegalArgumentException, which is caught and gives null like a network error.
     */
    public byte[] downloadContent(String url, String mediaType) {
        okhttp3.Response response = null;
        try {
            Request request = new Request.Builder().url(url).get().build();
            response = httpClient.newCall(request).execute();
            if (response == null || !response.isSuccessful()) {
                return null;
            }
            return mediaType.startsWith("text") ?
                    response.body().bytes() :
                    Base64.decode(response.body().string(), Base64.DEFAULT);
        } catch (IOException | IllegalArgumentException e) {
            VVMLog.w("VVM", "Error downloading object @ " + url, e);
            return null;
        } finally {
            closeBody(response);
        }
    }

    /**
     * Closing the body releases the underlying connection. Responses without a body are skipped.
     */
    private void closeBody(okhttp3.Response response) {
        if (response == null || response.body() == null) {
            return;
        }

        response.body().close();
    }

    /**
     * Called through onNewSITToken when the authenticator obtains a token. Later requests pick it
     * up from the interceptor.
     */
    public void setSITToken(String sitToken) {
        authInteceptor.setAuthToken(sitToken);
    }

    @Override
    public void onNewSITToken(String newToken) {
        setSITToken(newToken);
    }

    /**
     * Returns false when no error interceptor has been built.
     */
    public boolean wasReasonPhraseVVMNotActive() {
        return errorHandlerInterceptor != null && errorHandlerInterceptor.wasReasonPhraseVVMNotActive();
    }

    /**
     * Returns "" instead of null when no reason phrase was recorded.
     */
    public String getReasonPhrase() {
        return errorHandlerInterceptor.getReasonPhrase() != null  ?
                errorHandlerInterceptor.getReasonPhrase() :
                "";
    }

    public String onlyFromAndroid(){
        return "ANDROID";
    }

    public String onlyFromNMS(){
        return "NMS";
    }
}
