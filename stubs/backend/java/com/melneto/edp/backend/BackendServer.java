/*
 * Stand-in for the app's backend server, which cannot be had here. A small HTTP server on loopback
 * that does the backend's work on its own in-memory state and on the data files beside this class
 * (stubs/backend/resources/com/melneto/edp/backend): users and session tokens, profile updates with
 * field errors, exams per user with dates, notes and reminder settings, the dashboard, clinics by
 * distance, the menu, CMS pages, devices, logout and password reset. Paths and JSON keys follow the
 * app's ApiManager, ApiConstants and Gson models.
 */
package com.melneto.edp.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Start with {@link #start()}, point the app's {@code edp.api.url} system property at
 * {@link #getBaseUrl()}, and {@link #stop()} when done. Requests are handled one at a time under
 * this object's lock, so the state needs no other synchronisation.
 */
public class BackendServer {

    private static final String PREFIX = "/api";
    private static final int MIN_PASSWORD_LENGTH = 6;
    /** The app's reminder_settings_array has five entries; occurrence ids index it. */
    private static final int REMINDER_OPTIONS = 5;
    private static final int DEFAULT_OCCURRENCE = 1;
    private static final double CLINIC_RADIUS_KM = 50;
    /** The strings BrcaSelectorFragment and BrcaFragment send and read back. */
    private static final List<String> BRCA_VALUES = Arrays.asList("Yes", "No", "Not Sure", "Skipped");
    private static final List<String> HISTORY_FIELDS = Arrays.asList(
            "has_history_me", "has_history_mother", "has_history_sister", "has_history_daughter");
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private final Gson mGson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final String mBaseUrl;
    private final JsonObject mStrings;
    private final JsonArray mExamTypes;
    private final JsonArray mMenu;
    private final JsonObject mPages;
    private final JsonArray mClinics;
    private final byte[] mPlaceholderPng;
    private final Map<String, Handler> mRoutes = new HashMap<>();

    private final Map<Integer, User> mUsers = new LinkedHashMap<>();
    private final Map<String, Integer> mSessions = new HashMap<>();
    private final Map<String, Integer> mFacebookUsers = new HashMap<>();
    private final Map<Integer, Exam> mExams = new LinkedHashMap<>();
    private final Map<Integer, Reminder> mReminders = new LinkedHashMap<>();
    /** Device JSON as served, by device token. */
    private final Map<String, JsonObject> mDevices = new LinkedHashMap<>();
    private int mNextId = 1;

    private BackendServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + PREFIX;
        mStrings = readJson("strings.json").getAsJsonObject();
        mExamTypes = readJson("exam_types.json").getAsJsonArray();
        mMenu = readJson("menu.json").getAsJsonArray();
        mPages = readJson("pages.json").getAsJsonObject();
        mClinics = readJson("clinics.json").getAsJsonArray();
        mPlaceholderPng = readBytes("placeholder.png");

        // "*" stands for the last path segment, e.g. an exam id or a page slug.
        mRoutes.put("GET /v2/me", call -> json("user", userJson(requireUser(call), call.mToken)));
        mRoutes.put("GET /v2/menu", this::menu);
        mRoutes.put("GET /v2/exams/dashboard", this::dashboard);
        mRoutes.put("GET /v2/clinics", this::clinics);
        mRoutes.put("GET /pages/*", this::page);
        mRoutes.put("POST /sign-up", this::signUp);
        mRoutes.put("POST /sign-in", this::signIn);
        mRoutes.put("POST /facebook-session", this::facebookSession);
        mRoutes.put("POST /reset-password", this::resetPassword);
        mRoutes.put("POST /v2/me", this::updateAccount);
        mRoutes.put("POST /exams/*", this::updateExam);
        mRoutes.put("POST /reminder-setting/*", this::updateReminder);
        mRoutes.put("POST /devices", this::registerDevice);
        mRoutes.put("POST /logout", this::logout);

        mExecutor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "edp-backend");
            thread.setDaemon(true);
            return thread;
        });
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public static BackendServer start() throws IOException {
        return new BackendServer();
    }

    /** "http://127.0.0.1:<port>/api", the app's V1 base URL. */
    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private static class User {
        int mId;
        String mFirstName, mLastName, mEmail, mPassword, mBrca, mLocale, mResetToken;
        LocalDate mBirthdate, mCreated = LocalDate.now();
        boolean[] mHistory = new boolean[HISTORY_FIELDS.size()];
    }

    /** mRecommended is only kept once completed; an upcoming exam's date is worked out live. */
    private static class Exam {
        int mId, mUserId, mTypeId;
        boolean mCompleted;
        LocalDate mCompletedOn, mRecommended, mScheduled;
        String mNote;
    }

    /** One per user and exam type, shared by all exams of that type. */
    private static class Reminder {
        int mId, mUserId, mTypeId;
        int mPush = DEFAULT_OCCURRENCE, mEmail = DEFAULT_OCCURRENCE;
    }

    private interface Handler {
        JsonObject handle(Call call) throws Failure;
    }

    /** One request: method (after the PATCH override), path below /api, params and caller. */
    private static class Call {
        String mMethod, mPath, mTail, mToken, mLang = "en";
        Map<String, String> mParams = new HashMap<>();
        User mUser;

        String param(String key) {
            return mParams.get(key);
        }

        /** Sent with a value: the app may turn a null param into "" or "null". */
        boolean has(String key) {
            String value = mParams.get(key);
            return value != null && !value.trim().isEmpty() && !value.equals("null");
        }
    }

    /** An error reply: status, message, error_status and field errors (name -> messages). */
    private static class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int mStatus;
        final String mErrorStatus;
        final Map<String, List<String>> mFields;

        Failure(int status, String message, String errorStatus, Map<String, List<String>> fields) {
            super(message);
            mStatus = status;
            mErrorStatus = errorStatus;
            mFields = fields;
        }

        Failure(int status, String message, String errorStatus) {
            this(status, message, errorStatus, new LinkedHashMap<String, List<String>>());
        }
    }

    /** Collects field errors; {@link #check} throws them as one 422 reply. */
    private class Fields {
        final Map<String, List<String>> mErrors = new LinkedHashMap<>();
        final Call mCall;

        Fields(Call call) {
            mCall = call;
        }

        void add(String field, String key, Object... args) {
            mErrors.computeIfAbsent(field, k -> new ArrayList<>()).add(text(mCall, key, args));
        }

        void check() throws Failure {
            if (!mErrors.isEmpty()) {
                throw new Failure(422, text(mCall, "invalid_fields"), "invalid_fields", mErrors);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Call call = new Call();
        int status = 200;
        JsonObject reply;
        try {
            parse(exchange, call);
            if (call.mPath.equals("/images/placeholder.png")) {
                send(exchange, 200, "image/png", mPlaceholderPng);
                return;
            }
            synchronized (this) {
                reply = route(call);
            }
        } catch (Failure failure) {
            status = failure.mStatus;
            reply = errorJson(failure);
        } catch (RuntimeException e) {
            status = 500;
            reply = errorJson(new Failure(500, text(call, "server_error") + " " + e, "server_error"));
        }
        send(exchange, status, "application/json; charset=utf-8", mGson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Query string and form body both give params; PATCH and PUT count as POST. */
    private void parse(HttpExchange exchange, Call call) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
        call.mPath = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : path;
        readForm(exchange.getRequestURI().getRawQuery(), call.mParams);
        try (InputStream in = exchange.getRequestBody()) {
            readForm(new String(readAll(in), StandardCharsets.UTF_8), call.mParams);
        }
        call.mMethod = exchange.getRequestMethod().equalsIgnoreCase("GET") ? "GET" : "POST";
        call.mToken = exchange.getRequestHeaders().getFirst("X-Auth-Token");
        call.mLang = language(call.param("locale"));
    }

    private static void readForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Resolves the token, then the handler for the exact path or for its last segment as "*". */
    private JsonObject route(Call call) throws Failure {
        if (call.mToken != null && !call.mToken.isEmpty()) {
            call.mUser = mUsers.get(mSessions.get(call.mToken));
            if (!call.has("locale") && call.mUser != null) {
                call.mLang = language(call.mUser.mLocale);
            }
        }
        Handler handler = mRoutes.get(call.mMethod + " " + call.mPath);
        int slash = call.mPath.lastIndexOf('/');
        if (handler == null && slash > 0) {
            call.mTail = call.mPath.substring(slash + 1);
            handler = mRoutes.get(call.mMethod + " " + call.mPath.substring(0, slash) + "/*");
        }
        if (handler == null) {
            throw new Failure(404, text(call, "not_found", call.mMethod, PREFIX + call.mPath), "not_found");
        }
        return handler.handle(call);
    }

    private User requireUser(Call call) throws Failure {
        if (call.mUser == null) {
            boolean sent = call.mToken != null && !call.mToken.isEmpty();
            throw new Failure(401, text(call, sent ? "invalid_token" : "unauthorized"), "unauthorized");
        }
        return call.mUser;
    }

    /** The locale param only picks the reply language here; only v2/me saves a locale. */
    private JsonObject signUp(Call call) throws Failure {
        Fields fields = new Fields(call);
        checkNames(call, fields, true);
        checkEmail(call, fields, null, true);
        checkPassword(call, fields, true);
        fields.check();
        User user = newUser(call.param("first_name").trim(), call.param("last_name").trim(), call.param("email").trim());
        user.mPassword = call.param("password");
        return json("user", userJson(user, newSession(user)), "message", text(call, "welcome", user.mFirstName));
    }

    private JsonObject signIn(Call call) throws Failure {
        User user = findByEmail(call.param("email"));
        if (user == null || user.mPassword == null || !user.mPassword.equals(call.param("password"))) {
            throw new Failure(401, text(call, "invalid_login"), "invalid_login");
        }
        return json("user", userJson(user, newSession(user)), "message", text(call, "signed_in"));
    }

    /**
     * The Facebook access token names the Facebook user: the first use makes the app's user for
     * it, with no birthdate.
     */
    private JsonObject facebookSession(Call call) throws Failure {
        if (!call.has("access_token")) {
            throw new Failure(401, text(call, "facebook_failed"), "invalid_facebook_token");
        }
        User user = mUsers.get(mFacebookUsers.get(call.param("access_token")));
        if (user == null) {
            user = newUser("Facebook", "User", null);
            user.mEmail = "facebook." + user.mId + "@users.example.org";
            mFacebookUsers.put(call.param("access_token"), user.mId);
        }
        return json("user", userJson(user, newSession(user)), "message", text(call, "signed_in"));
    }

    private JsonObject resetPassword(Call call) throws Failure {
        User user = findByEmail(call.param("email"));
        if (user == null) {
            throw new Failure(404, text(call, "unknown_email"), "not_found");
        }
        user.mResetToken = UUID.randomUUID().toString();
        return json("message", text(call, "reset_sent", user.mEmail));
    }

    /** Ends the session token and disables the device; answers 200 even for a stale token. */
    private JsonObject logout(Call call) {
        if (call.mToken != null) {
            mSessions.remove(call.mToken);
        }
        JsonObject device = mDevices.get(call.param("device_token"));
        if (device != null) {
            device.addProperty("enabled", false);
        }
        return json("message", text(call, "signed_out"));
    }

    /** Stores (or re-enables) the device, tied to the caller when the token is valid. */
    private JsonObject registerDevice(Call call) throws Failure {
        Fields fields = new Fields(call);
        if (!call.has("device_token")) {
            fields.add("device_token", "blank");
        }
        fields.check();
        JsonObject device = mDevices.get(call.param("device_token"));
        if (device == null) {
            device = json("id", mNextId++, "user_id", 0, "device_type", null, "device_token", call.param("device_token"));
            mDevices.put(call.param("device_token"), device);
        }
        device.addProperty("device_type", call.has("device_type") ? call.param("device_type") : "android_mobile");
        if (call.mUser != null) {
            device.addProperty("user_id", call.mUser.mId);
        }
        device.addProperty("enabled", true);
        return json("device", device, "message", text(call, "device_saved"));
    }

    /** A new user gets one upcoming exam and one reminder setting of each type. */
    private User newUser(String firstName, String lastName, String email) {
        User user = new User();
        user.mId = mNextId++;
        user.mFirstName = firstName;
        user.mLastName = lastName;
        user.mEmail = email;
        mUsers.put(user.mId, user);
        for (JsonElement type : mExamTypes) {
            Reminder reminder = new Reminder();
            reminder.mId = mNextId++;
            reminder.mUserId = user.mId;
            reminder.mTypeId = type.getAsJsonObject().get("id").getAsInt();
            mReminders.put(reminder.mId, reminder);
            newExam(user, reminder.mTypeId);
        }
        return user;
    }

    private void newExam(User user, int typeId) {
        Exam exam = new Exam();
        exam.mId = mNextId++;
        exam.mUserId = user.mId;
        exam.mTypeId = typeId;
        mExams.put(exam.mId, exam);
    }

    private String newSession(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        mSessions.put(token, user.mId);
        return token;
    }

    private User findByEmail(String email) {
        for (User user : mUsers.values()) {
            if (email != null && user.mEmail != null && user.mEmail.equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    /** Applies only the fields sent, and none of them when any is wrong. */
    private JsonObject updateAccount(Call call) throws Failure {
        User user = requireUser(call);
        Fields fields = new Fields(call);
        checkNames(call, fields, false);
        checkEmail(call, fields, user, false);
        checkPassword(call, fields, false);
        LocalDate birthdate = dateParam(call, fields, "birthdate", true);
        String brca = call.has("brca_positive") ? brcaValue(call.param("brca_positive")) : null;
        if (call.has("brca_positive") && brca == null) {
            fields.add("brca_positive", "not_in_list");
        }
        fields.check();

        user.mFirstName = call.param("first_name") != null ? call.param("first_name").trim() : user.mFirstName;
        user.mLastName = call.param("last_name") != null ? call.param("last_name").trim() : user.mLastName;
        user.mEmail = call.param("email") != null ? call.param("email").trim() : user.mEmail;
        user.mPassword = call.has("password") ? call.param("password") : user.mPassword;
        user.mBirthdate = birthdate != null ? birthdate : user.mBirthdate;
        user.mBrca = brca != null ? brca : user.mBrca;
        user.mLocale = call.has("locale") ? call.param("locale") : user.mLocale;
        for (int i = 0; i < HISTORY_FIELDS.size(); i++) {
            String value = call.param(HISTORY_FIELDS.get(i));
            if (call.has(HISTORY_FIELDS.get(i))) {
                user.mHistory[i] = value.trim().equalsIgnoreCase("true") || value.trim().equals("1");
            }
        }
        return json("user", userJson(user, call.mToken), "message", text(call, "account_saved"));
    }

    /** On sign-up the names are required; on update a name that is sent must not be blank. */
    private void checkNames(Call call, Fields fields, boolean required) {
        for (String field : Arrays.asList("first_name", "last_name")) {
            if ((required || call.param(field) != null) && !call.has(field)) {
                fields.add(field, "blank");
            }
        }
    }

    private void checkEmail(Call call, Fields fields, User self, boolean required) {
        String email = call.param("email");
        if (!required && email == null) {
            return;
        }
        User owner = findByEmail(email);
        if (!call.has("email")) {
            fields.add("email", "blank");
        } else if (!EMAIL.matcher(email.trim()).matches()) {
            fields.add("email", "invalid");
        } else if (owner != null && owner != self) {
            fields.add("email", "taken");
        }
    }

    /** On update the password is only checked when it or its confirmation is sent. */
    private void checkPassword(Call call, Fields fields, boolean required) {
        String password = call.has("password") ? call.param("password") : "";
        String confirmation = call.has("password_confirmation") ? call.param("password_confirmation") : "";
        if (!required && password.isEmpty() && confirmation.isEmpty()) {
            return;
        }
        if (password.isEmpty()) {
            fields.add("password", "blank");
        } else if (password.length() < MIN_PASSWORD_LENGTH) {
            fields.add("password", "too_short", MIN_PASSWORD_LENGTH);
        }
        if (!password.equals(confirmation)) {
            fields.add("password_confirmation", "mismatch");
        }
    }

    /** One of the app's strings ("Yes", "No", "Not Sure", "Skipped"); "not_sure" forms too. */
    private static String brcaValue(String value) {
        for (String brca : BRCA_VALUES) {
            if (brca.equalsIgnoreCase(value.trim().replace('_', ' '))) {
                return brca;
            }
        }
        return null;
    }

    /** locale is what the user saved through v2/me (null until then); token is this session's. */
    private JsonObject userJson(User user, String token) {
        return json("id", user.mId, "first_name", user.mFirstName, "last_name", user.mLastName,
                "email", user.mEmail, "birthdate", dateString(user.mBirthdate),
                HISTORY_FIELDS.get(0), user.mHistory[0], HISTORY_FIELDS.get(1), user.mHistory[1],
                HISTORY_FIELDS.get(2), user.mHistory[2], HISTORY_FIELDS.get(3), user.mHistory[3],
                "brca_positive", user.mBrca, "locale", user.mLocale, "token", token);
    }

    /**
     * No token: the guest overview (each exam type, no dates) and an empty timeline. Otherwise the
     * user's upcoming exams by type, and the timeline of all her exams, latest date first.
     */
    private JsonObject dashboard(Call call) throws Failure {
        JsonArray overview = new JsonArray();
        JsonArray timeline = new JsonArray();
        if (call.mToken == null || call.mToken.isEmpty()) {
            for (JsonElement type : mExamTypes) {
                String frequency = localized(type.getAsJsonObject().getAsJsonObject("frequency"), call.mLang);
                overview.add(examBase(call, type.getAsJsonObject(), "id", 0, "completed", false,
                        "next_date_label", frequency, "date_label", frequency));
            }
            return json("exams_overview", overview, "exams_timeline", timeline);
        }
        final User user = requireUser(call);
        if (user.mBirthdate == null) {
            throw new Failure(422, text(call, "missing_birthdate"), "missing_birthdate");
        }
        if (user.mBrca == null) {
            throw new Failure(422, text(call, "missing_brca"), "missing_brca");
        }
        List<Exam> exams = new ArrayList<>();
        for (Exam exam : mExams.values()) {
            if (exam.mUserId == user.mId) {
                exams.add(exam);
            }
        }
        exams.sort(Comparator.comparingInt((Exam exam) -> exam.mTypeId).thenComparingInt(exam -> exam.mId));
        for (Exam exam : exams) {
            if (!exam.mCompleted) {
                overview.add(examJson(call, exam, user));
            }
        }
        exams.sort(Comparator.comparing((Exam exam) -> timelineDate(exam, user)).reversed());
        for (Exam exam : exams) {
            timeline.add(examJson(call, exam, user));
        }
        return json("exams_overview", overview, "exams_timeline", timeline);
    }

    /**
     * actual_completion_date completes the exam (or moves the date of a completed one) and the
     * next exam of its type follows, due one interval later; scheduled_date and note are stored.
     */
    private JsonObject updateExam(Call call) throws Failure {
        User user = requireUser(call);
        Exam exam = mExams.get(tailId(call));
        if (exam == null || exam.mUserId != user.mId) {
            throw new Failure(404, text(call, "exam_not_found"), "not_found");
        }
        Fields fields = new Fields(call);
        LocalDate completed = dateParam(call, fields, "actual_completion_date", true);
        LocalDate scheduled = dateParam(call, fields, "scheduled_date", false);
        fields.check();

        String message = "exam_saved";
        exam.mScheduled = scheduled != null ? scheduled : exam.mScheduled;
        if (call.param("note") != null) {
            exam.mNote = call.has("note") ? call.param("note") : null;
        }
        if (completed != null && !exam.mCompleted) {
            exam.mRecommended = recommendedDate(exam, user);
            exam.mCompleted = true;
            newExam(user, exam.mTypeId);
            message = "exam_completed";
        }
        exam.mCompletedOn = completed != null ? completed : exam.mCompletedOn;
        return json("exam", examJson(call, exam, user), "message", text(call, message));
    }

    private JsonObject updateReminder(Call call) throws Failure {
        User user = requireUser(call);
        Reminder reminder = mReminders.get(tailId(call));
        if (reminder == null || reminder.mUserId != user.mId) {
            throw new Failure(404, text(call, "reminder_not_found"), "not_found");
        }
        Fields fields = new Fields(call);
        int push = occurrence(call, fields, "push_reminders_occurrence_id", reminder.mPush);
        int email = occurrence(call, fields, "email_reminders_occurrence_id", reminder.mEmail);
        fields.check();
        reminder.mPush = push;
        reminder.mEmail = email;
        return json("reminder_setting", reminderJson(reminder), "message", text(call, "reminder_saved"));
    }

    /** The sent index into reminder_settings_array, or the current one when not sent. */
    private static int occurrence(Call call, Fields fields, String field, int current) {
        if (!call.has(field)) {
            return current;
        }
        if (!call.param(field).trim().matches("\\d{1,2}") || Integer.parseInt(call.param(field).trim()) >= REMINDER_OPTIONS) {
            fields.add(field, "not_in_list");
            return current;
        }
        return Integer.parseInt(call.param(field).trim());
    }

    /**
     * Completed: as it was at completion. Upcoming: the last completion of its type (or the
     * sign-up day) plus the type's interval for the user's age (exam_types.json).
     */
    private LocalDate recommendedDate(Exam exam, User user) {
        if (exam.mCompleted) {
            return exam.mRecommended;
        }
        LocalDate base = null;
        for (Exam other : mExams.values()) {
            if (other.mUserId == user.mId && other.mTypeId == exam.mTypeId && other.mCompleted
                    && (base == null || other.mCompletedOn.isAfter(base))) {
                base = other.mCompletedOn;
            }
        }
        base = base != null ? base : user.mCreated;
        long age = user.mBirthdate == null ? 0 : ChronoUnit.YEARS.between(user.mBirthdate, LocalDate.now());
        int months = 0;
        for (JsonElement interval : examType(exam.mTypeId).getAsJsonArray("intervals")) {
            if (age >= interval.getAsJsonObject().get("min_age").getAsInt()) {
                months = interval.getAsJsonObject().get("months").getAsInt();
            }
        }
        return base.plusMonths(months);
    }

    private LocalDate timelineDate(Exam exam, User user) {
        return exam.mCompleted ? exam.mCompletedOn : exam.mScheduled != null ? exam.mScheduled : recommendedDate(exam, user);
    }

    /**
     * scheduled_date is the date the user picked, or for an upcoming exam the recommended date
     * until she picks one (the app opens its picker and the timeline row on it). next_date_label
     * is the dashboard line; time_overdue_label is set once an upcoming exam's date has passed.
     */
    private JsonObject examJson(Call call, Exam exam, User user) {
        LocalDate recommended = recommendedDate(exam, user);
        LocalDate scheduled = exam.mScheduled != null || exam.mCompleted ? exam.mScheduled : recommended;
        String scheduledLabel = exam.mScheduled == null ? null : text(call, "scheduled_for", formatDate(call, exam.mScheduled));
        JsonObject json = examBase(call, examType(exam.mTypeId), "id", exam.mId, "url", mBaseUrl + "/exams/" + exam.mId,
                "recommended_completion_date", dateString(recommended), "scheduled_date", dateString(scheduled),
                "scheduled_date_label", scheduledLabel, "completed", exam.mCompleted,
                "actual_completion_date", dateString(exam.mCompletedOn), "note", exam.mNote);
        if (exam.mCompleted) {
            json.addProperty("date_label", text(call, "completed_on", formatDate(call, exam.mCompletedOn)));
        } else {
            json.addProperty("date_label", text(call, "due_on", formatDate(call, recommended)));
            json.addProperty("next_date_label", scheduledLabel != null ? scheduledLabel
                    : text(call, "recommended_by", formatDate(call, recommended)));
            json.addProperty("time_overdue_label", overdueLabel(call, scheduled));
        }
        for (Reminder reminder : mReminders.values()) {
            if (reminder.mUserId == user.mId && reminder.mTypeId == exam.mTypeId) {
                json.add("reminder_setting", reminderJson(reminder));
            }
        }
        return json;
    }

    /** The type's keys (exam_type_id, type_id, exam_type_label, learn_more_url) plus the pairs. */
    private JsonObject examBase(Call call, JsonObject type, Object... pairs) {
        JsonObject json = json("exam_type_id", type.get("id"), "type_id", type.get("id"),
                "exam_type_label", localized(type.getAsJsonObject("label"), call.mLang),
                "learn_more_url", mBaseUrl + "/pages/" + type.get("slug").getAsString());
        for (Map.Entry<String, JsonElement> entry : json(pairs).entrySet()) {
            json.add(entry.getKey(), entry.getValue());
        }
        return json;
    }

    private JsonObject reminderJson(Reminder reminder) {
        return json("id", reminder.mId, "url", mBaseUrl + "/reminder-setting/" + reminder.mId,
                "exam_type_id", reminder.mTypeId, "email_reminders_occurrence_id", reminder.mEmail,
                "push_reminders_occurrence_id", reminder.mPush);
    }

    /** "3 days overdue" under 60 days, else "2 months overdue"; null when not past due. */
    private String overdueLabel(Call call, LocalDate due) {
        long days = ChronoUnit.DAYS.between(due, LocalDate.now());
        long months = ChronoUnit.MONTHS.between(due, LocalDate.now());
        if (days <= 0) {
            return null;
        }
        return days < 60 ? text(call, days == 1 ? "overdue_day" : "overdue_days", days)
                : text(call, months == 1 ? "overdue_month" : "overdue_months", months);
    }

    /** exam_types.json lists the types in id order: 0 self, 1 clinical, 2 mammogram. */
    private JsonObject examType(int typeId) {
        return mExamTypes.get(typeId).getAsJsonObject();
    }

    /** The same items for everyone (the app drops "account" for guests), names by locale. */
    private JsonObject menu(Call call) {
        JsonArray items = new JsonArray();
        for (JsonElement element : mMenu) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            item.addProperty("name", localized(item.getAsJsonObject("name"), call.mLang));
            items.add(item);
        }
        return json("menu_items", items);
    }

    /** A page of pages.json in the reply language; blocks get ids, a format and options. */
    private JsonObject page(Call call) throws Failure {
        String slug = call.mTail;
        if (!mPages.has(slug)) {
            throw new Failure(404, text(call, "page_not_found"), "not_found");
        }
        JsonObject source = mPages.getAsJsonObject(slug);
        JsonObject variant = source.getAsJsonObject(source.has(call.mLang) ? call.mLang : "en");
        int pageId = source.get("id").getAsInt();
        JsonArray contents = new JsonArray();
        for (JsonElement element : variant.getAsJsonArray("contents")) {
            JsonObject block = json("id", pageId * 100 + contents.size() + 1, "content", null, "format", "plain",
                    "options", new JsonObject());
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                block.add(entry.getKey(), entry.getValue().deepCopy());
            }
            contents.add(block);
        }
        return json("id", pageId, "type", "page", "url", mBaseUrl + "/pages/" + slug, "path", "/pages/" + slug,
                "slug", slug, "is_published", true, "name", variant.get("name"), "title", variant.get("title"),
                "description", variant.get("description"), "share_copy", variant.get("share_copy"),
                "contents", contents);
    }

    /** Clinics of clinics.json within the radius of latitude / longitude, nearest first. */
    private JsonObject clinics(Call call) {
        final Map<JsonElement, Double> distances = new HashMap<>();
        if (call.has("latitude") && call.has("longitude")) {
            try {
                double latitude = Double.parseDouble(call.param("latitude"));
                double longitude = Double.parseDouble(call.param("longitude"));
                for (JsonElement clinic : mClinics) {
                    double km = distanceKm(latitude, longitude, clinic.getAsJsonObject().get("latitude").getAsDouble(),
                            clinic.getAsJsonObject().get("longitude").getAsDouble());
                    if (km <= CLINIC_RADIUS_KM) {
                        distances.put(clinic, km);
                    }
                }
            } catch (NumberFormatException e) {
                distances.clear();
            }
        }
        List<JsonElement> found = new ArrayList<>(distances.keySet());
        found.sort(Comparator.comparing(distances::get));
        JsonArray clinics = new JsonArray();
        found.forEach(clinics::add);
        String message = found.isEmpty() ? text(call, "clinics_none") : text(call, "clinics_found", found.size());
        return json("clinics", clinics, "message", message);
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A JSON object of key, value pairs; values go through Gson, so null stays a JSON null. */
    private JsonObject json(Object... pairs) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            json.add((String) pairs[i], value instanceof JsonElement ? (JsonElement) value : mGson.toJsonTree(value));
        }
        return json;
    }

    private JsonObject errorJson(Failure failure) {
        JsonArray errors = new JsonArray();
        for (Map.Entry<String, List<String>> entry : failure.mFields.entrySet()) {
            errors.add(json("name", entry.getKey(), "messages", entry.getValue()));
        }
        return json("message", failure.getMessage(), "errors", errors, "error_status", failure.mErrorStatus);
    }

    /** "fr", "fr_CA" and "fr-CA" give "fr"; a language strings.json lacks gives "en". */
    private String language(String locale) {
        String language = locale == null ? "en" : locale.split("[_-]")[0].toLowerCase(Locale.ROOT);
        return mStrings.has(language) ? language : "en";
    }

    private String text(Call call, String key, Object... args) {
        JsonObject strings = mStrings.getAsJsonObject(call.mLang);
        JsonElement value = strings.has(key) ? strings.get(key) : mStrings.getAsJsonObject("en").get(key);
        return String.format(Locale.ROOT, value.getAsString(), args);
    }

    private static String localized(JsonObject names, String lang) {
        return (names.has(lang) ? names.get(lang) : names.get("en")).getAsString();
    }

    private static int tailId(Call call) {
        return call.mTail != null && call.mTail.matches("\\d{1,9}") ? Integer.parseInt(call.mTail) : -1;
    }

    /**
     * The date sent under name, or null when none is; one that is not a date, or (with noFuture)
     * is after today, is a field error.
     */
    private LocalDate dateParam(Call call, Fields fields, String name, boolean noFuture) {
        LocalDate date = call.has(name) ? parseDate(call.param(name)) : null;
        if (call.has(name) && date == null) {
            fields.add(name, "invalid");
        } else if (noFuture && date != null && date.isAfter(LocalDate.now())) {
            fields.add(name, "future");
        }
        return date;
    }

    private static LocalDate parseDate(String value) {
        try {
            return LocalDate.parse(value.trim());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static String dateString(LocalDate date) {
        return date == null ? null : date.toString();
    }

    private static String formatDate(Call call, LocalDate date) {
        return date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.forLanguageTag(call.mLang)));
    }

    /** A data file beside this class, with "{base}" replaced by the base URL. */
    private JsonElement readJson(String name) throws IOException {
        String text = new String(readBytes(name), StandardCharsets.UTF_8);
        return JsonParser.parseString(text.replace("{base}", mBaseUrl));
    }

    private static byte[] readBytes(String name) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("Backend data file missing from the class path: " + name);
            }
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
