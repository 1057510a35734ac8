/*
 * Wraps each call the app makes to its REST backend in a static method that builds a Volley
 * request, adds it to eko.requestQueue and reports the outcome later. Successful responses are
 * written into shared fields on the EkoAndroid instance, such as userInfo, patientList,
 * searchResult, selectedPatient, currentRecording and currentNotes. Each change is then announced
 * with a LocalBroadcastManager intent whose action names what changed. Failures mostly pass
 * through handleError, which turns the Volley error type into its own broadcast action. Except
 * sign-up, login and password reset, every call reads the authentication token and often the user
 * id from eko.userInfo, so requestLogIn must have succeeded first.
 */
package com.alnerio.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only constants and static methods. Every piece of state a call reads or writes lives on
 * the EkoAndroid passed in, which also serves as the Context for preferences and
 * LocalBroadcastManager.
 */
public class APICalls {
    /**
     * Log tag for the messages below that don't use an ad hoc label; it evaluates to the simple
     * class name, APICalls.
     */
    public static final String TAG = APICalls.class.getSimpleName();

    /**
     * Intent actions sent through LocalBroadcastManager after a request succeeds. Receivers match
     * these exact strings, so changing a value means changing every receiving filter too.
     * Token-check and error outcomes use the string literals in checkToken and handleError
     * instead.
     */
    public static final String ACTION_LOGIN_AUTHORIZED = "login_authorized";
    public static final String ACTION_PATIENTS_UPDATED = "patient_list_updated";
    public static final String ACTION_RECORDINGS_UPDATED = "recording_list_updated";
    public static final String ACTION_NOTE_LIST_UPDATED = "note_list_updated";
    public static final String ACTION_PATIENT_INFO_UPDATED = "patient_info_updated";
    public static final String ACTION_RECORDING_INFO_UPDATED = "recording_info_updated";
    public static final String ACTION_PATIENT_INFO_EDITED = "patient_info_edited";
    public static final String ACTION_PATIENT_SHARED = "patient_shared";
    public static final String ACTION_PATIENT_DELETED = "patient_deleted";
    public static final String ACTION_RECORDING_DELETED = "recording_deleted";
    public static final String ACTION_NOTE_DELETED = "note_deleted";
    public static final String ACTION_SEARCH_UPDATED = "search_result_updated";
    public static final String ACTION_USER_CREATED = "new_account_created";
    public static final String ACTION_RECORDING_ENTRY_CREATED = "recording_entry_created";
    public static final String ACTION_NOTES_CHANGED = "notes_changed";
    public static final String ACTION_PASSWORD_RESET = "password_reset";

    /**
     * Asks the server whether the stored authentication token is still valid. Nothing is broadcast
     * when it is. Any other verdict broadcasts token_invalid, and a failed request broadcasts
     * token_check_failed instead of going through handleError.
     */
    public static void checkToken(final EkoAndroid eko) {
        try {
            // JSONObject.getString throws if userInfo has no token, and a null userInfo throws
            // NullPointerException. Either lands in the outer catch below, which restarts the app.
            String currentToken = eko.userInfo.getString("authentication_token");
            URL baseURL = new URL(Constants.baseURL + "api/v1/");
            // Resolving a relative path against a base ending in a slash appends to it. For
            // example, id 42 and token abc give the base followed by
            // api/v1/users/42/token?token=abc.
            URL appendedURL = new URL(baseURL, "users/" + eko.userInfo.getString("id") + "/token?token=" + currentToken);
            JsonObjectRequest tokenCheck = new JsonObjectRequest
                    (Request.Method.GET, appendedURL.toString(), null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    if (Constants.DEBUG) {
                                        Log.d("token check response:", response.toString());
                                    }
                                    try {
                                        // Expects a body like {"result": ["Token valid"]} and
                                        // checks only the first array entry. A missing result key
                                        // or empty array throws into the catch below, which
                                        // restarts the app.
                                        String tokenState = response.getJSONArray("result").getString(0);
                                        // The comparison is exact and case-sensitive, so any other
                                        // text, even differently worded success text, is treated
                                        // as an invalid token.
                                        if (!tokenState.equals("Token valid")) {
                                            Intent tokenChecked = new Intent();
                                            tokenChecked.setAction("token_invalid");
                                            LocalBroadcastManager.getInstance(eko).sendBroadcast(tokenChecked);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ErrorActivity.restartApp(eko);
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (Constants.DEBUG) {
                                Log.d("Error", error.toString());
                            }
                            // Every Volley failure, whether no connection, timeout or server
                            // error, collapses into this single action, so receivers can't tell
                            // the causes apart.
                            Intent tokenChecked = new Intent();
                            tokenChecked.setAction("token_check_failed");
                            LocalBroadcastManager.getInstance(eko).sendBroadcast(tokenChecked);
                        }
                    });
            // DefaultRetryPolicy(30000, 0, 0f) means one attempt with a 30-second timeout and no
            // retries or backoff. Each request in this class uses it, except createRecordingEntry,
            // which allows 40 seconds.
            tokenCheck.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
            // Adding to the queue only schedules the request. The listeners above run later, when
            // the response or error is delivered, after this method has returned.
            eko.requestQueue.add(tokenCheck);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorActivity.restartApp(eko);
        }
    }

    /**
     * Registers a new account and, on success, signs straight in with the same email and password.
     * The caller therefore hears ACTION_LOGIN_AUTHORIZED from the login, not a separate creation
     * broadcast.
     */
    public static void createUser(final String email, final String firstName, final String lastName,
                                  final String password, final String passwordConfirm,
                                  final EkoAndroid eko) {
        try {
            URL baseURL = new URL(Constants.baseURL + "api/v1/");
            URL appendedURL = new URL(baseURL, "users");
            JsonObjectRequest createUserRequest = new JsonObjectRequest
                    (Request.Method.POST, appendedURL.toString(), null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    if (Constants.DEBUG) {
                                        Log.d("create user response", response.toString());
                                    }
                                    // Chains a second request with its own listeners, so a failed
                                    // login after a successful sign-up is reported by
                                    // requestLogIn's error listener.
                                    requestLogIn(email, password, eko);
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (Constants.DEBUG) {
                                Log.d("Error", error.toString());
                            }
                            // handleError maps the Volley error type to a broadcast action. For a
                            // ServerError it also stores the server's first error message in
                            // eko.errorMessage.
                            handleError(error, eko);
                        }
                    }) {
                @Override
                public byte[] getBody() {
                    byte[] returnValue = null;
                    try {
                        String requestBody = "user[email]=" + URLEncoder.encode(email, "UTF-8");
                        requestBody += "&user[password]=" + URLEncoder.encode(password, "UTF-8");
                        requestBody += "&user[password_confirmation]=" + URLEncoder.encode(passwordConfirm, "UTF-8");
                        requestBody += "&user[first_name]=" + URLEncoder.encode(firstName, "UTF-8");
                        requestBody += "&user[last_name]=" + URLEncoder.encode(lastName, "UTF-8");
                        // After encoding, every character is ASCII, so the default charset used by
                        // getBytes doesn't change the bytes.
                        returnValue = requestBody.getBytes();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorActivity.restartApp(eko);
                    }
                    // Null when the try block threw.
                    return returnValue;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded";
                }
            };
            createUserRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
            eko.requestQueue.add(createUserRequest);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorActivity.restartApp(eko);
        }
    }

    /**
     * Sends the edited names and email. On success the values from the response are copied into
     * eko.userInfo so later reads see what the server stored. No broadcast is sent, and failures
     * go through handleError.
     */
    public static void updateUserInfo(final String firstName, final String lastName, final String email,
                                      final EkoAndroid eko) {
        try {
            // Read once, before the request is queued, and captured by getBody below.
            String token = eko.userInfo.getString("authentication_token");
            URL baseURL = new URL(Constants.baseURL + "api/v1/");
            URL appendedURL = new URL(baseURL, "users");
            JsonObjectRequest updateUserRequest = new JsonObjectRequest
                    (Request.Method.PUT, appendedURL.toString(), null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    if (Constants.DEBUG) {
                                        Log.d("update result:", response.toString());
                                    }
                                    try {
                                        // Stores the values from the response, not the arguments
                                        // passed in. Each put happens in turn, so if last_name is
                                        // missing, first_name has already been updated when the
                                        // exception restarts the app.
                                        eko.userInfo.put("first_name", response.getString("first_name"));
                                        eko.userInfo.put("last_name", response.getString("last_name"));
                                        eko.userInfo.put("email", response.getString("email"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ErrorActivity.restartApp(eko);
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (Constants.DEBUG) {
                                Log.e("Error: ", error.toString());
                            }
                            handleError(error, eko);
                        }
                    }) {
                @Override
                public byte[] getBody() {
                    byte[] returnValue = null;
                    try {
                        String newBody = "user[email]=" + URLEncoder.encode(email, "UTF-8");
                        newBody += "&user[first_name]=" + URLEncoder.encode(firstName, "UTF-8");
                        newBody += "&user[last_name]=" + URLEncoder.encode(lastName, "UTF-8");
                        // The token travels in the form body here, not in the query string, and is
                        // appended exactly as stored in userInfo.
                        newBody += "&token=" + token;
                        returnValue = newBody.getBytes();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorActivity.restartApp(eko);
                    }
                    return returnValue;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded";
                }
            };
            updateUserRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
            eko.requestQueue.add(updateUserRequest);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorActivity.restartApp(eko);
        }
    }

    /**
     * Signs in with email and password. On success the whole response becomes eko.userInfo, the
     * PIN state is recomputed, analytics are updated and ACTION_LOGIN_AUTHORIZED is broadcast.
     * Later calls depend on the authentication_token and id in that response.
     */
    public static void requestLogIn(final String username, final String password, final EkoAndroid eko) {
        try {
            URL baseURL = new URL(Constants.baseURL + "api/v1/");
            URL appendedURL = new URL(baseURL, "users/sign_in");
            JsonObjectRequest logInRequest = new JsonObjectRequest
                    (Request.Method.POST, appendedURL.toString(), null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // Replaces userInfo wholesale, so keys from a previous session
                                    // don't survive. The token and id the other methods read come
                                    // from here.
                                    eko.userInfo = response;
                                    // Resets the remaining PIN attempts to 5 on each successful
                                    // login.
                                    eko.remainingPinInput =  5;
                                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(eko);
                                    String currentUsername = preferences.getString("email", "");
                                    if (!username.equals(currentUsername)) {
                                        SharedPreferences.Editor newValues = preferences.edit();
                                        newValues.putString("email", username);
                                        newValues.putString("pin_number", "");
                                        // apply writes to disk in the background but updates the
                                        // in-memory preferences at once, so reads right after see
                                        // the new values.
                                        newValues.apply();
                                        eko.pinSet = false;
                                    } else {
                                        String currentPin = preferences.getString("pin_number", "");
                                        // Same account: the PIN counts as set only when the stored
                                        // value has exactly four characters. The empty default has
                                        // length 0 and gives pinSet false.
                                        if (currentPin.length() == 4) {
                                            eko.pinSet = true;
                                        } else {
                                            eko.pinSet = false;
                                        }
                                    }
                                    if (Constants.DEBUG) {
                                        Log.d("userInfo: ", response.toString());
                                    }
                                    // The analytics identity is set only in production builds. The
                                    // track call further down runs regardless of this flag.
                                    if (Constants.PRODUCTION) {
                                        try {
                                            // getString throws when a key is absent. The catch
                                            // below swallows the exception, so a response without
                                            // these keys skips identification but still completes
                                            // the login.
                                            String userId = response.getString("id");
                                            String firstName = response.getString("first_name");
                                            String lastName = response.getString("last_name");
                                            String email = response.getString("email");
                                            MixpanelAPI.People mpPeople = eko.mixpanel.getPeople();
                                            // An empty id falls back to a shared unknownUser
                                            // identity with blank profile properties.
                                            if (userId != null && userId.length() > 0) {
                                                if (firstName == null) {
                                                    firstName = "";
                                                }
                                                if (lastName == null) {
                                                    lastName = "";
                                                }
                                                if (email == null) {
                                                    email = "";
                                                }
                                                // identify ties later People updates to this id. The
                                                // set calls then fill Mixpanel's reserved $email,
                                                // $first_name and $last_name profile properties.
                                                mpPeople.identify(userId);
                                                mpPeople.set("$email", email);
                                                mpPeople.set("$first_name", firstName);
                                                mpPeople.set("$last_name", lastName);
                                            } else {
                                                mpPeople.identify("unknownUser");
                                                mpPeople.set("$email", "");
                                                mpPeople.set("$first_name", "");
                                                mpPeople.set("$last_name", "");
                                            }
                                        } catch (Exception e) {
                                            if (Constants.DEBUG) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // Recorded on each successful login, outside the production
                                    // check.
                                    eko.mixpanel.track("Transition from SignInViewController -> AudioCaptureViewController");
                                    Intent logInBroadcast = new Intent();
                                    // Sent last, after userInfo, the preferences and pinSet are
                                    // updated. sendBroadcast only queues delivery on the main
                                    // looper rather than calling receivers inside this method.
                                    logInBroadcast.setAction(ACTION_LOGIN_AUTHORIZED);
                                    LocalBroadcastManager.getInstance(eko).sendBroadcast(logInBroadcast);
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (Constants.DEBUG) {
                                Log.e("Error: ", error.toString());
                                // networkResponse is null when no HTTP response arrived, such as
                                // on a connection failure. That is why this debug logging catches
                                // NullPointerException.
                                try {
                                    Log.e("Message", new String(error.networkResponse.data));
                                } catch (NullPointerException e2) {
                                    e2.printStackTrace();
                                }
                            }
                            // A failed login leaves userInfo, the stored preferences and pinSet
                            // untouched. Only the broadcast from handleError is sent.
                            handleError(error, eko);
                        }
                    }) {
                @Override
                public byte[] getBody() {
                    byte[] returnValue = null;
                    try {
                        // Both values are URL-encoded, so a password such as p&ss is sent as
                        // p%26ss and its ampersand can't split the form into extra fields.
                        String grantBody = "user[password]=" + URLEncoder.encode(password, "UTF-8");
                        grantBody += "&user[email]=" + URLEncoder.encode(username, "UTF-8");
                        returnValue = grantBody.getBytes();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorActivity.restartApp(eko);
                    }
                    return returnValue;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded";
                }
            };
            logInRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
            eko.requestQueue.add(logInRequest);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorActivity.restartApp(eko);
        }
    }

    /**
     * Asks the server to start a password reset for the given email. Success broadcasts
     * ACTION_PASSWORD_RESET and failure goes through handleError. No token is read, so it works
     * before login.
     */
    public static void requestReset(final String email, final EkoAndroid eko) {
        try {
            // Resolves against Constants.baseURL itself rather than the api/v1/ base used by the
            // other calls.
            URL baseURL = new URL(Constants.baseURL);
            URL appendedURL = new URL(baseURL, "users/password");
            // The response is handled as plain text and only logged, so it need not be JSON.
            StringRequest resetRequest = new StringRequest(Request.Method.POST, appendedURL.toString(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (Constants.DEBUG) {
                                Log.d("reset response:", response);
                            }
                            // Broadcast for any successful status, whatever the body text says.
                            Intent resetBroadcast = new Intent();
                            resetBroadcast.setAction(ACTION_PASSWORD_RESET);
                            LocalBroadcastManager.getInstance(eko).sendBroadcast(resetBroadcast);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (Constants.DEBUG) {
                        Log.e("error: ", error.toString());
                    }
                    handleError(error, eko);
                }
            }) {
                @Override
                public byte[] getBody() {
                    byte[] returnValue = null;
                    try {
                        String resetBody = "user[email]=" + URLEncoder.encode(email, "UTF-8");
                        returnValue = resetBody.getBytes();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorActivity.restartApp(eko);
                    }
                    if (Constants.DEBUG) {
                        Log.d("request body:", returnValue.toString());
                    }
                    return returnValue;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded";
                }
            };
            resetRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
            eko.requestQueue.add(resetRequest);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorActivity.restartApp(eko);
        }
    }

    /**
     * Signs the token out on the server. On success the Mixpanel identity is reset and every
     * request still queued is cancelled. eko.userInfo is not cleared here.
     */
    public static void requestLogOut(final EkoAndroid eko) {
        try {
            String token = eko.userInfo.getString("authentication_token");
            URL baseURL = new URL(Constants.baseURL + "api/v1/");
            // This DELETE sends no body, so the token goes in the query string.
            URL appendedURL = new URL(baseURL, "users/sign_out?token=" + token);
            StringRequest logoutRequest = new StringRequest(Request.Method.DELETE, appendedURL.toString(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (Constants.DEBUG) {
                                Log.d("response:", response);
                            }
                            // Clears the Mixpanel distinct id and super properties, so later
                            // events aren't attributed to the signed-out user.
                            eko.mixpanel.reset();
                            // The filter accepts every request, so anything queued by other calls,
                            // such as pending searches or uploads, is cancelled and its response
                            // is not delivered.
                            eko.requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                                @Override
                                public boolean apply(Request<?> request) {
                                    return true;
                                }
                            });
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (Constants.DEBUG) {
                        Log.e("Error: ", error.toString());
                    }
                    handleError(error, eko);
                }
            });
            logoutRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
            eko.requestQueue.add(logoutRequest);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorActivity.restartApp(eko);
        }
    }

    /**
     * Changes the password by sending the current and new values. Success is only logged and
     * nothing is broadcast, while failures still go through handleError.
     */
    public static void updatePassword(final String currentPassword, final String newPassword,
                                      final EkoAndroid eko) {
        try {
            String token = eko.userInfo.getString("authentication_token");
            URL baseURL = new URL(Constants.baseURL + "api/v1/");
            URL appendedURL = new URL(baseURL, "users");
            // Uses PATCH on the same users path that updateUserInfo sends its PUT to.
            JsonObjectRequest updateUserRequest = new JsonObjectRequest
                    (Request.Method.PATCH, appendedURL.toString(), null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    if (Constants.DEBUG) {
                                        Log.d("update result:", response.toString());
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (Constants.DEBUG) {
                                Log.e("Error: ", error.toString());
                            }
                            handleError(error, eko);
                        }
                    }) {
                @Override
                public byte[] getBody() {
                    byte[] returnValue = null;
                    try {
                        // Both passwords are URL-encoded, and the token again goes in the form
                        // body.
                        String newBody = "user[current_password]=" + URLEncoder.encode(currentPassword, "UTF-8");
                        newBody += "&user[password]=" + URLEncoder.encode(newPassword, "UTF-8");
                        newBody += "&token=" + token;
                        returnValue = newBody.getBytes();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorActivity.restartApp(eko);
                    }
                    return returnValue;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded";
                }
            };
            updateUserRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
            eko.requestQueue.add(updateUserRequest);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorActivity.restartApp(eko);
        }
    }

    /**
     * Creates a patient record and, on success, runs an incremental refresh of the main patient
     * list so the list picks up the new entry.
     */
    public static void addPatient(final String firstName, final String lastName, final String DOB,
                                  final String patientID, final EkoAndroid eko) {
        try {
            String token = eko.userInfo.getString("authentication_token");
            URL baseURL = new URL(Constants.baseURL + "api/v1/");
            URL appendedURL = new URL(baseURL, "patients");
            JsonObjectRequest addPatientRequest = new JsonObjectRequest
                    (Request.Method.POST, appendedURL.toString(), null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    if (Constants.DEBUG) {
                                        Log.d("update response", response.toString());
                                    }
                                    // An empty search text targets eko.patientList, and
                                    // downloadAll false keeps existing entries while merging
                                    // changes since that list's last sync, with a page size of
                                    // 100. The ACTION_PATIENTS_UPDATED broadcast comes from that
                                    // search, not from here.
                                    APICalls.searchWithString("", eko.patientList.getStartIndex(), 100, false, eko);
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (Constants.DEBUG) {
                                Log.e("Error: ", error.toString());
                            }
                            handleError(error, eko);
                        }
                    }) {
                @Override
                public byte[] getBody() {
                    byte[] returnValue = null;
                    try {
                        String newPatientArgs = "token=" + token;
                        newPatientArgs += "&first_name=" + URLEncoder.encode(firstName, "UTF-8");
                        newPatientArgs += "&last_name=" + URLEncoder.encode(lastName, "UTF-8");
                        // The date of birth string is encoded as given, with no reformatting in
                        // this method.
                        newPatientArgs += "&dob=" + URLEncoder.encode(DOB, "UTF-8");
                        newPatientArgs += "&identifier=" + URLEncoder.encode(patientID, "UTF-8");
                        if (Constants.DEBUG) {
                            Log.d("request body", newPatientArgs);
                        }
                        returnValue = newPatientArgs.getBytes();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorActivity.restartApp(eko);
                    }
                    return returnValue;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded";
                }
            };
            addPatientRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
            eko.requestQueue.add(addPatientRequest);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorActivity.restartApp(eko);
        }
    }

    /**
     * Fetches one page of patients for the signed-in user. An empty searchString fills
     * eko.patientList, and any other text fills eko.searchResult. downloadAll true replaces the
     * target list with this page, while false merges changes since that list's last sync and drops
     * deleted ids. The list's updatedAt is then set and ACTION_PATIENTS_UPDATED or
     * ACTION_SEARCH_UPDATED is broadcast.
     */
    public static void searchWithString(final String searchString, final int startIndex,
                                        final int pageSize, final boolean downloadAll, final EkoAndroid eko) {
        try {
            // Taken before the request is sent and stored only on success, so the next incremental
            // sync asks from a time no later than when this request started.
            String syncTimeStamp = Utils.getSyncTimeStamp();
            // Encoded for the query string. The empty string stays empty and gives search= with no
            // value.
            String encodedSearchText = URLEncoder.encode(searchString, "UTF-8");
            String token = eko.userInfo.getString("authentication_token");
            String userID = eko.userInfo.getString("id");
            URL baseURL = new URL(Constants.baseURL + "api/v1/");
            // Example: user id 7, search Lee, startIndex 0 and pageSize 100 give
            // users/7/search?token=<token>&type=patients&search=Lee&from_record=0&pagination=100,
            // followed by the include and sort parameters.
            String appendedPath = "users/" + userID;
            appendedPath += "/search?token=" + token + "&type=patients&search=";
            appendedPath += encodedSearchText;
            appendedPath += "&from_record=" + startIndex;
            // Asks for each patient's owner and sharing records, with results sorted ascending by
            // last name, then first name, then identifier.
            appendedPath += "&pagination=" + pageSize + "&include_records=patient.user,patient.accessible_patients";
            appendedPath += "&sort_column=last_name,first_name,identifier&sort_direction=asc";
            // The date filter is added only for incremental sync, from the last sync of the list
            // that this search updates. A full download clears the list first, so a date filter
            // there would leave only the changed records in it.
            if (!downloadAll) {
                // The ternary picks the same list the response handler will update, so each list
                // keeps its own sync time.
                appendedPath += "&retrieve_after_date_time=" + (searchString.equals("") ? eko.patientList : eko.searchResult).getUpdatedAt();
            }
            URL appendedURL = new URL(baseURL, appendedPath);
            JsonObjectRequest searchRequest = new JsonObjectRequest
                    (Request.Method.GET, appendedURL.toString(), null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        if (Constants.DEBUG) {
                                            Log.d("search results:", response.toString());
                                        }
                                        // This must make the same choice as the date filter above;
                                        // both test searchString against the empty string.
                                        if (searchString.equals("")) {
                                            if (downloadAll) {
                                                // Clearing first means the list holds only this
                                                // page. setStartIndex records the offset it came
                                                // from, which addPatient reuses for its refresh.
                                                eko.patientList.clear();
                                                eko.patientList.setStartIndex(startIndex);
                                                Utils.addPatientsToList(response.getJSONArray("patients"), eko.patientList);
                                            } else {
                                                if (Constants.DEBUG) {
                                                    Log.d("update mode", "entered sync branch");
                                                }
                                                // Merge step: changed or new patients are inserted,
                                                // then the ids under deleted_record_ids.patients are
                                                // removed. A response without that key throws and
                                                // restarts the app.
                                                Utils.insertPatientsInList(response.getJSONArray("patients"), eko.patientList);
                                                Utils.removeDeletedInList(response.getJSONObject("deleted_record_ids").getJSONArray("patients"), eko.patientList);
                                            }
                                            // Set after the list changes and before the broadcast,
                                            // so both the receivers and the next sync see the new
                                            // time.
                                            eko.patientList.setUpdatedAt(syncTimeStamp);
                                            Intent searchResultUpdated = new Intent();
                                            searchResultUpdated.setAction(ACTION_PATIENTS_UPDATED);
                                            LocalBroadcastManager.getInstance(eko).sendBroadcast(searchResultUpdated);
                                        } else {
                                            if (downloadAll) {
                                                eko.searchResult.clear();
                                                eko.searchResult.setStartIndex(startIndex);
                                                // response.get with a cast throws ClassCastException
                                                // rather than JSONException if patients isn't an
                                                // array. The catch below handles either.
                                                Utils.addPatientsToList((JSONArray) response.get("patients"), eko.searchResult);
                                            } else {
                                                if (Constants.DEBUG) {
                                                    Log.d("search mode", "entered sync branch");
                                                }
                                                Utils.insertPatientsInList((JSONArray) response.get("patients"), eko.searchResult);
                                                Utils.removeDeletedInList(response.getJSONObject("deleted_record_ids").getJSONArray("patients"), eko.searchResult);
                                            }
                                            eko.searchResult.setUpdatedAt(syncTimeStamp);
                                            Intent searchResultUpdated = new Intent();
                                            searchResultUpdated.setAction(ACTION_SEARCH_UPDATED);
                                            LocalBroadcastManager.getInstance(eko).sendBroadcast(searchResultUpdated);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ErrorActivity.restartApp(eko);
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (Constants.DEBUG) {
                                Log.e(TAG, error.toString());
                            }
                            handleError(error, eko);
                        }
                    });
            searchRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
            eko.requestQueue.add(searchRequest);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorActivity.restartApp(eko);
        }
    }

    /**
     * Loads the recordings of one patient into eko.cachedRecordings, replacing any previous array,
     * then broadcasts ACTION_RECORDINGS_UPDATED.
     */
    public static void getRecordingList(RecordingListFragment.RecordingListAdapter rla, final String patientId, final EkoAndroid eko) {
        try {
            String token = eko.userInfo.getString("authentication_token");
            URL baseURL = new URL(Constants.baseURL + "api/v1/");
            URL appendedURL = new URL(baseURL, "patients/" + patientId + "/recordings?token=" + token);
            JsonObjectRequest recordingRequest = new JsonObjectRequest
                    (Request.Method.GET, appendedURL.toString(), null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    if (Constants.DEBUG) {
                                        Log.d("recordings", response.toString());
                                    }
                                    try {
                                        // Stored as returned. Receivers read it from eko after the
                                        // broadcast, and a missing recordings key restarts the
                                        // app.
                                        eko.cachedRecordings = response.getJSONArray("recordings");
                                        Intent recordingsUpdated = new Intent();
                                        recordingsUpdated.setAction(ACTION_RECORDINGS_UPDATED);
                                        LocalBroadcastManager.getInstance(eko).sendBroadcast(recordingsUpdated);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ErrorActivity.restartApp(eko);
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (Constants.DEBUG) {
                                Log.d("Error", error.toString());
                            }
                            handleError(error, eko);
                        }
                    });
            recordingRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
            eko.requestQueue.add(recordingRequest);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorActivity.restartApp(eko);
        }
    }

    /**
     * Loads one recording into eko.currentRecording, derives its type, position and posture from
     * it, then broadcasts ACTION_RECORDING_INFO_UPDATED.
     */
    public static void getRecordingInfo(final String recordingID, final EkoAndroid eko) {
        try {
            String token = eko.userInfo.getString("authentication_token");
            URL baseURL = new URL(Constants.baseURL + "api/v1/");
            URL appendedURL = new URL(baseURL, "recordings/" + recordingID + "?token=" + token);
            JsonObjectRequest recordingRequest = new JsonObjectRequest
                    (Request.Method.GET, appendedURL.toString(), null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        eko.currentRecording = response.getJSONObject("recording");
                                        if (Constants.DEBUG) {
                                            Log.d("recording info", eko.currentRecording.toString());
                                        }
                                        // Returns three strings: the type at index 0, then
                                        // position and posture at 1 and 2. The next lines parse
                                        // indices 1 and 2 as integers, so non-numeric text throws
                                        // and restarts the app.
                                        String[] posAndTypeInfo = Utils.parsePositionPostureInfo(eko.currentRecording);
                                        eko.recordingType = posAndTypeInfo[0];
                                        eko.recordingPosition = Integer.parseInt(posAndTypeInfo[1]);
                                        eko.recordingPosture = Integer.parseInt(posAndTypeInfo[2]);
                                        Intent recordingInfoRetrieved = new Intent();
                                        recordingInfoRetrieved.setAction(ACTION_RECORDING_INFO_UPDATED);
                                        LocalBroadcastManager.getInstance(eko).sendBroadcast(recordingInfoRetrieved);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ErrorActivity.restartApp(eko);
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (Constants.DEBUG) {
                                Log.d("Error", error.toString());
                            }
                            handleError(error, eko);
                        }
                    });
            recordingRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
            eko.requestQueue.add(recordingRequest);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorActivity.restartApp(eko);
        }
    }

    /**
     * Creates a recording entry for a patient from a stored file name, plus optional position,
     * posture and kind. Success broadcasts ACTION_RECORDING_ENTRY_CREATED and keeps the returned
     * recording in eko.currentRecording.
     */
    public static void createRecordingEntry(final String patientID, final String AWSFileName,
                                            final String position, final String posture,
                                            final String type, final EkoAndroid eko) {
        try {
            String token = eko.userInfo.getString("authentication_token");
            URL baseURL = new URL(Constants.baseURL + "api/v1/");
            URL appendedURL = new URL(baseURL, "patients/" + patientID + "/recordings");
            JsonObjectRequest uploadRecordingRequest = new JsonObjectRequest
                    (Request.Method.POST, appendedURL.toString(), null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    if (Constants.DEBUG) {
                                        Log.d("upload response:", response.toString());
                                    }
                                    // The broadcast is issued before currentRecording is set.
                                    // sendBroadcast only queues delivery on the main looper, so
                                    // with Volley's usual main-thread delivery the field is set
                                    // before receivers run.
                                    Intent recordingEntryCreated = new Intent();
                                    recordingEntryCreated.setAction(ACTION_RECORDING_ENTRY_CREATED);
                                    LocalBroadcastManager.getInstance(eko).sendBroadcast(recordingEntryCreated);
                                    // A missing recording key is only printed here, and
                                    // currentRecording keeps its previous value.
                                    try {
                                        eko.currentRecording = response.getJSONObject("recording");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (Constants.DEBUG) {
                                Log.e("error: ", error.toString());
                            }
                            handleError(error, eko);
                        }
                    }) {
                @Override
                public byte[] getBody() {
                    byte[] returnValue = null;
                    try {
                        String recordingArgs = "token=" + token;
                        recordingArgs += "&amazon_file_name=" + URLEncoder.encode(AWSFileName, "UTF-8");
                        // Position is omitted when it equals the lowercased first entry of
                        // Constants.HEART_POSITIONS, so only a lowercase value matches that entry.
                        // Posture below works the same way with POSTURE_OPTIONS.
                        if (!position.equals(Constants.HEART_POSITIONS[0].toLowerCase())) {
                            recordingArgs += "&position=" + URLEncoder.encode(position, "UTF-8");
                        }
                        if (!posture.equals(Constants.POSTURE_OPTIONS[0].toLowerCase())) {
                            recordingArgs += "&stance=" + URLEncoder.encode(posture, "UTF-8");
                        }
                        // An empty type sends no kind field at all.
                        if (type.length() > 0) {
                            recordingArgs += "&kind=" + URLEncoder.encode(type, "UTF-8");
                        }
                        if (Constants.DEBUG) {
                            Log.d("request body", recordingArgs);
                        }
                        returnValue = recordingArgs.getBytes();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorActivity.restartApp(eko);
                    }
                    return returnValue;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded";
                }
            };
            // The one request in this class with a 40-second timeout instead of 30; it still makes
            // no retries.
            uploadRecordingRequest.setRetryPolicy(new DefaultRetryPolicy(40000, 0, 0f));
            eko.requestQueue.add(uploadRecordingRequest);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorActivity.restartApp(eko);
        }
    }

    /**
     * Loads one patient into eko.selectedPatient and broadcasts ACTION_PATIENT_INFO_UPDATED.
     * updatePatientInfo and deletePatient both read that field, so this needs to have completed
     * before they are called.
     */
    public static void getPatientInfo(final String patientID, final EkoAndroid eko) {
        try {
            String token = eko.userInfo.getString("authentication_token");
            URL baseURL = new URL(Constants.baseURL + "api/v1/");
            URL appendedURL = new URL(baseURL, "patients/" + patientID + "?token=" + token);
            JsonObjectRequest patientRequest = new JsonObjectRequest
                    (Request.Method.GET, appendedURL.toString(), null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        // Replaces the selected patient wholesale. A response
                                        // without a patient object throws and restarts the app.
                                        eko.selectedPatient = (JSONObject) response.get("patient");
                                        Intent patientInfoRetrieved = new Intent();
                                        patientInfoRetrieved.setAction(ACTION_PATIENT_INFO_UPDATED);
                                        LocalBroadcastManager.getInstance(eko).sendBroadcast(patientInfoRetrieved);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ErrorActivity.restartApp(eko);
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (Constants.DEBUG) {
                                Log.d("Error", error.toString());
                            }
                            handleError(error, eko);
                        }
                    });
            patientRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
            eko.requestQueue.add(patientRequest);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorActivity.restartApp(eko);
        }
    }

    /**
     * Sends only the fields that are non-empty and differ from eko.selectedPatient, then refreshes
     * the patient and broadcasts ACTION_PATIENT_INFO_EDITED.
     */
    public static void updatePatientInfo(final String patientID, final String firstName, final String lastName,
                                         final String DOB, final String patientIdentifier,
                                         final EkoAndroid eko) {
        try {
            String token = eko.userInfo.getString("authentication_token");
            URL baseURL = new URL(Constants.baseURL + "api/v1/");
            URL appendedURL = new URL(baseURL, "patients/" + patientID + "?");
            // A StringRequest, so the update response is only logged. The fresh patient data comes
            // from the follow-up getPatientInfo call.
            StringRequest updatePatientRequest = new StringRequest
                    (Request.Method.PUT, appendedURL.toString(), new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (Constants.DEBUG) {
                                Log.d("update result:", response);
                            }
                            // Queues a refetch of the patient. Its ACTION_PATIENT_INFO_UPDATED
                            // arrives later, so receivers of the edited broadcast sent next still
                            // find the old selectedPatient.
                            getPatientInfo(patientID, eko);
                            Intent patientInfoEdited = new Intent();
                            patientInfoEdited.setAction(ACTION_PATIENT_INFO_EDITED);
                            LocalBroadcastManager.getInstance(eko).sendBroadcast(patientInfoEdited);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (Constants.DEBUG) {
                        Log.e("Error: ", error.toString());
                    }
                    handleError(error, eko);
                }
            }) {
                @Override
                public byte[] getBody() {
                    byte[] returnValue = null;
                    try {
                        // Read when Volley builds the body, not when updatePatientInfo is called.
                        // If selectedPatient is null or lacks any of the four keys, the exception
                        // restarts the app.
                        JSONObject patientInfo = eko.selectedPatient;
                        String firstNameLocal = patientInfo.getString("first_name");
                        String lastNameLocal = patientInfo.getString("last_name");
                        String dobLocal = patientInfo.getString("dob");
                        String identifierLocal = patientInfo.getString("identifier");
                        String updatePatientArgs = "token=" + token;
                        // An empty argument or one equal to the stored value is left out. Example:
                        // with Ann and Li stored, arguments Ann and Lee leave only last_name=Lee
                        // after the token. If nothing differs, the body is just token=<token>.
                        if (firstName.length() > 0 && !firstName.equals(firstNameLocal)) {
                            updatePatientArgs += "&first_name=" + URLEncoder.encode(firstName, "UTF-8");
                        }
                        if (lastName.length() > 0 && !lastName.equals(lastNameLocal)) {
                            updatePatientArgs += "&last_name=" + URLEncoder.encode(lastName, "UTF-8");
                        }
                        if (DOB.length() > 0 && !DOB.equals(dobLocal)) {
                            updatePatientArgs += "&dob=" + URLEncoder.encode(DOB, "UTF-8");
                        }
                        if (patientIdentifier.length() > 0 && !patientIdentifier.equals(identifierLocal)) {
                            updatePatientArgs += "&identifier=" + URLEncoder.encode(patientIdentifier, "UTF-8");
                        }
                        if (Constants.DEBUG) {
                            Log.d("request body", updatePatientArgs);
                        }
                        returnValue = updatePatientArgs.getBytes();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorActivity.restartApp(eko);
                    }
                    return returnValue;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded";
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return super.getHeaders();
                }
            };
            updatePatientRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
            eko.requestQueue.add(updatePatientRequest);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorActivity.restartApp(eko);
        }
    }

    // Returns whether the share request was queued.
    public static boolean sharePatient(final String patientID, final String email, final EkoAndroid eko) {
        // Starts true and becomes false only for a null email or an exception here. A request that
        // is queued but fails later still returns true.
        boolean returnValue = true;
        try {
            String token = eko.userInfo.getString("authentication_token");
            // A null email is rejected before any URL is built. An empty string passes this check
            // and is sent.
            if (email == null) {
                if (Constants.DEBUG) {
                    Log.e(TAG, "email can't be null");
                }
                returnValue = false;
            } else {
                URL baseURL = new URL(Constants.baseURL + "api/v1/");
                URL appendedURL = new URL(baseURL, "patients/" + patientID + "/accessible_patients");
                JsonObjectRequest shareRequest = new JsonObjectRequest
                        (Request.Method.POST, appendedURL.toString(), null,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        if (Constants.DEBUG) {
                                            Log.d("share patient", response.toString());
                                        }
                                        Intent patientShared = new Intent();
                                        patientShared.setAction(ACTION_PATIENT_SHARED);
                                        LocalBroadcastManager.getInstance(eko).sendBroadcast(patientShared);
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (Constants.DEBUG) {
                                    Log.d("Error", error.toString());
                                    // The server's error body is logged only in debug builds and
                                    // only when an HTTP response arrived.
                                    if (error.networkResponse != null) {
                                        Log.e("Message", new String(error.networkResponse.data));
                                    }
                                }
                                handleError(error, eko);
                            }
                        }) {
                    @Override
                    public byte[] getBody() {
                        byte[] returnValue = null;
                        try {
                            String requestArgs = "token=" + token;
                            // Encoded so that a plus sign in an address is sent as %2B and not
                            // decoded as a space.
                            requestArgs += "&email=" + URLEncoder.encode(email, "UTF-8");
                            if (Constants.DEBUG) {
                                Log.d("request body", requestArgs);
                            }
                            returnValue = requestArgs.getBytes();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ErrorActivity.restartApp(eko);
                        }
                        return returnValue;
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/x-www-form-urlencoded";
                    }
                };
                shareRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
                eko.requestQueue.add(shareRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorActivity.restartApp(eko);
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Deletes patientID only if it is the currently selected patient. For a shared patient, the
     * signed-in user's own accessible_patients link is deleted instead of the patient; otherwise
     * the patient itself is deleted. On success the id leaves patientList, selectedPatient is
     * cleared and ACTION_PATIENT_DELETED is broadcast.
     */
    public static void deletePatient(final String patientID, final EkoAndroid eko) {
        try {
            String token = eko.userInfo.getString("authentication_token");
            // Needs eko.selectedPatient to be loaded. A null value or missing id throws and
            // restarts the app.
            String selectedPatientId = eko.selectedPatient.getString("id");
            // A mismatch is only logged in debug builds. No request is sent and nothing is
            // broadcast, so no ACTION_PATIENT_DELETED follows.
            if (!selectedPatientId.equals(patientID)) {
                if (Constants.DEBUG) {
                    Log.e(TAG, "delete patient id doesn't match");
                }
            } else {
                // getBoolean throws if shared is missing. The value is final so the response
                // listener can pick which response shape to parse.
                final boolean shared = eko.selectedPatient.getBoolean("shared");
                URL baseURL = new URL(Constants.baseURL + "api/v1/");
                URL appendedURL;
                if (shared) {
                    JSONArray accesiblePatients = eko.selectedPatient.getJSONArray("accessible_patients");
                    String currentUserId = eko.userInfo.getString("id");
                    String accessiblePatientID = null;
                    // Linear scan for the link whose user_id equals the signed-in user's id; the
                    // first match wins. getString turns numeric ids into text, so 5 and "5" both
                    // match "5". Example: links {id 9, user_id 3} and {id 12, user_id 5} with user
                    // id 5 give accessible_patients/12?token=<token>.
                    for (int i = 0; i < accesiblePatients.length(); i++) {
                        JSONObject accessiblePatient = accesiblePatients.getJSONObject(i);
                        if (currentUserId.equals(accessiblePatient.getString("user_id"))) {
                            accessiblePatientID = accessiblePatient.getString("id");
                            break;
                        }
                    }
                    // No link belongs to this user, so the method returns before any request,
                    // again with no broadcast.
                    if (accessiblePatientID == null) {
                        if (Constants.DEBUG) {
                            Log.e(TAG, "delete patient cannot find accessible patient record");
                        }
                        return;
                    } else {
                        appendedURL = new URL(baseURL, "accessible_patients/" + accessiblePatientID + "?token=" + token);
                    }
                } else {
                    appendedURL = new URL(baseURL, "patients/" + patientID + "?token=" + token);
                }
                JsonObjectRequest deletePatientRequest = new JsonObjectRequest
                        (Request.Method.DELETE, appendedURL.toString(), null,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        if (Constants.DEBUG) {
                                            Log.d("delete patient:", response.toString());
                                        }
                                        // The two endpoints answer with different shapes, so the
                                        // id to remove is read from accessible_patient.patient_id
                                        // or from patient.deleted_id. A parse failure only skips
                                        // the removal.
                                        if (shared) {
                                            try {
                                                // from deleting an accessible patient
                                                String patientId = response.getJSONObject("accessible_patient").getString("patient_id");
                                                eko.patientList.remove(patientId);
                                            } catch (Exception e) {
                                                if (Constants.DEBUG) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        } else {
                                            try {
                                                String patientId = response.getJSONObject("patient").getString("deleted_id");
                                                eko.patientList.remove(patientId);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // Cleared on success in both cases, even when the list
                                        // removal above failed. Calls that need a selected patient
                                        // then need getPatientInfo again.
                                        eko.selectedPatient = null;
                                        Intent patientDeleted = new Intent();
                                        patientDeleted.setAction(ACTION_PATIENT_DELETED);
                                        LocalBroadcastManager.getInstance(eko).sendBroadcast(patientDeleted);
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (Constants.DEBUG) {
                                    Log.e("Error: ", error.toString());
                                }
                                handleError(error, eko);
                            }
                        });
                deletePatientRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
                eko.requestQueue.add(deletePatientRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorActivity.restartApp(eko);
        }
    }

    /**
     * Deletes one recording by id and broadcasts ACTION_RECORDING_DELETED. eko.cachedRecordings is
     * not changed here and keeps the entry until getRecordingList runs again.
     */
    public static void deleteRecording(final String recordingID, final EkoAndroid eko) {
        try {
            String token = eko.userInfo.getString("authentication_token");
            URL baseURL = new URL(Constants.baseURL + "api/v1/");
            URL appendedURL = new URL(baseURL, "recordings/" + recordingID + "?token=" + token);
            StringRequest deleteRecordingRequest = new StringRequest
                    (Request.Method.DELETE, appendedURL.toString(), new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (Constants.DEBUG) {
                                Log.d("delete recording:", response);
                            }
                            Intent recordingDeleted = new Intent();
                            recordingDeleted.setAction(ACTION_RECORDING_DELETED);
                            LocalBroadcastManager.getInstance(eko).sendBroadcast(recordingDeleted);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (Constants.DEBUG) {
                        Log.e("Error: ", error.toString());
                    }
                    handleError(error, eko);
                }
            });
            deleteRecordingRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
            eko.requestQueue.add(deleteRecordingRequest);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorActivity.restartApp(eko);
        }
    }

    /**
     * Loads the notes of eko.currentRecording into eko.currentNotes and broadcasts
     * ACTION_NOTE_LIST_UPDATED. currentRecording must already be set, for example by
     * getRecordingInfo; a null value or missing id restarts the app.
     */
    public static void getNotesList(final EkoAndroid eko) {
        try {
            String token = eko.userInfo.getString("authentication_token");
            String recordingID = eko.currentRecording.getString("id");
            URL baseURL = new URL(Constants.baseURL + "api/v1/");
            // include_records=note.user asks for each note's user record to be embedded in the
            // response.
            URL appendedURL = new URL(baseURL, "recordings/" + recordingID + "/notes?token=" + token + "&include_records=note.user");
            JsonObjectRequest notesRequest = new JsonObjectRequest
                    (Request.Method.GET, appendedURL.toString(), null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        if (Constants.DEBUG) {
                                            Log.d("notes", response.toString());
                                        }
                                        // Replaces the cached notes rather than merging, so a note
                                        // deleted on the server is gone after the next load.
                                        eko.currentNotes = response.getJSONArray("notes");
                                        Intent notesListUpdated = new Intent();
                                        notesListUpdated.setAction(ACTION_NOTE_LIST_UPDATED);
                                        LocalBroadcastManager.getInstance(eko).sendBroadcast(notesListUpdated);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ErrorActivity.restartApp(eko);
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (Constants.DEBUG) {
                                Log.d("Error", error.toString());
                            }
                            handleError(error, eko);
                        }
                    });
            notesRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
            eko.requestQueue.add(notesRequest);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorActivity.restartApp(eko);
        }
    }

    /**
     * Adds a note to the given recording. Success broadcasts ACTION_NOTES_CHANGED, the same action
     * updateNote sends, so receivers can't tell a creation from an edit.
     */
    public static void createNote(final String recordingID, final String noteContent, final EkoAndroid eko) {
        try {
            String token = eko.userInfo.getString("authentication_token");
            URL baseURL = new URL(Constants.baseURL + "api/v1/");
            URL appendedURL = new URL(baseURL, "recordings/" + recordingID + "/notes");
            JsonObjectRequest createNoteRequest = new JsonObjectRequest
                    (Request.Method.POST, appendedURL.toString(), null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    if (Constants.DEBUG) {
                                        Log.d("create note response", response.toString());
                                    }
                                    // The created note in the response is only logged;
                                    // eko.currentNotes is not updated here.
                                    Intent noteCreated = new Intent();
                                    noteCreated.setAction(ACTION_NOTES_CHANGED);
                                    LocalBroadcastManager.getInstance(eko).sendBroadcast(noteCreated);
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (Constants.DEBUG) {
                                Log.d("Error", error.toString());
                            }
                            handleError(error, eko);
                        }
                    }) {
                @Override
                public byte[] getBody() {
                    byte[] returnValue = null;
                    try {
                        // Encoded so newlines and ampersands in the text survive the form body;
                        // a&b is sent as a%26b.
                        String newNoteArgs = "token=" + token;
                        newNoteArgs += "&content=" + URLEncoder.encode(noteContent, "UTF-8");
                        if (Constants.DEBUG) {
                            Log.d("request body", newNoteArgs);
                        }
                        returnValue = newNoteArgs.getBytes();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorActivity.restartApp(eko);
                    }
                    return returnValue;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded";
                }
            };
            createNoteRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
            eko.requestQueue.add(createNoteRequest);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorActivity.restartApp(eko);
        }
    }

    /**
     * Deletes a note by id and broadcasts ACTION_NOTE_DELETED on success. eko.currentNotes is left
     * unchanged.
     */
    public static void deleteNote(final String noteID, final EkoAndroid eko) {
        try {
            String token = eko.userInfo.getString("authentication_token");
            URL baseURL = new URL(Constants.baseURL + "api/v1/");
            URL appendedURL = new URL(baseURL, "notes/" + noteID + "?token=" + token);
            StringRequest deleteNoteRequest = new StringRequest
                    (Request.Method.DELETE, appendedURL.toString(), new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("delete result", response);
                            Intent noteDeleted = new Intent();
                            noteDeleted.setAction(ACTION_NOTE_DELETED);
                            LocalBroadcastManager.getInstance(eko).sendBroadcast(noteDeleted);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (Constants.DEBUG) {
                        Log.d("Error", error.toString());
                    }
                    handleError(error, eko);
                }
            });
            deleteNoteRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
            eko.requestQueue.add(deleteNoteRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces a note's content with newText and broadcasts ACTION_NOTES_CHANGED. The cached notes
     * are not updated here.
     */
    public static void updateNote(final String noteID, final String newText, final EkoAndroid eko) {
        try {
            String token = eko.userInfo.getString("authentication_token");
            URL baseURL = new URL(Constants.baseURL + "api/v1/");
            // The note id goes in the path, while the token and content go in the form body.
            URL appendedURL = new URL(baseURL, "notes/" + noteID);
            JsonObjectRequest updateNoteRequest = new JsonObjectRequest
                    (Request.Method.PUT, appendedURL.toString(), null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    if (Constants.DEBUG) {
                                        Log.d("update note response", response.toString());
                                    }
                                    Intent noteUpdated = new Intent();
                                    noteUpdated.setAction(ACTION_NOTES_CHANGED);
                                    LocalBroadcastManager.getInstance(eko).sendBroadcast(noteUpdated);
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (Constants.DEBUG) {
                                Log.d("Error", error.toString());
                            }
                            handleError(error, eko);
                        }
                    }) {
                @Override
                public byte[] getBody() {
                    byte[] returnValue = null;
                    try {
                        String updateNoteArgs = "token=" + token;
                        updateNoteArgs += "&content=" + URLEncoder.encode(newText, "UTF-8");
                        returnValue = updateNoteArgs.getBytes();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorActivity.restartApp(eko);
                    }
                    return returnValue;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded";
                }
            };
            updateNoteRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
            eko.requestQueue.add(updateNoteRequest);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorActivity.restartApp(eko);
        }
    }

    // Broadcasts an action naming the kind of request failure; unknown errors are only logged.
    private static void handleError(final VolleyError error, final EkoAndroid eko) {
        if (Constants.DEBUG) {
            Log.d(TAG, "error being handled");
        }
        Intent errorBroadcast = new Intent();
        // Order matters: NoConnectionError is a subclass of NetworkError, so it must be tested
        // first. Otherwise a missing connection would be reported as client_error.
        if (error instanceof NoConnectionError) {
            errorBroadcast.setAction("no_internet_connection");
        } else if (error instanceof TimeoutError) {
            errorBroadcast.setAction("server_timed_out");
        } else if (error instanceof ServerError) {
            errorBroadcast.setAction("server_error");
            try {
                // networkResponse may be null or its body may not be JSON. Either case throws
                // here, and the catch restarts the app while the server_error broadcast below is
                // still sent.
                JSONObject errorObject = new JSONObject(new String(error.networkResponse.data));
                JSONArray errorArray = errorObject.getJSONArray("errors");
                eko.errorMessage = errorArray.getString(0);
            } catch (Exception e) {
                e.printStackTrace();
                ErrorActivity.restartApp(eko);
            }
        } else if (error instanceof NetworkError) {
            errorBroadcast.setAction("client_error");
        } else if (error instanceof AuthFailureError) {
            errorBroadcast.setAction("authentication_error");
        } else {
            if (Constants.DEBUG) {
                Log.e("API error", error.toString());
            }
            return;
        }
        // One broadcast per handled error. Receivers see only the action string, not which request
        // failed.
        LocalBroadcastManager.getInstance(eko).sendBroadcast(errorBroadcast);
    }
}
