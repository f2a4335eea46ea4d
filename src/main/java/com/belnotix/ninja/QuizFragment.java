/*
 * Fetches one quiz question when the view is created, fills four answer buttons, and posts the
 * tapped letter with the fetched question id. Both requests get their headers and extra auth
 * params from AuthUtils, and each body passes through ResponseHelper before JSON parsing. Failures
 * go to onError, which treats a 401 apart from other errors. Buttons are disabled on tap and
 * re-enabled only when the submit request fails, so a successful answer leaves them locked.
 */
package com.belnotix.ninja;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belnotix.ninja.constants.WebUrls;
import com.belnotix.ninja.utils.AuthUtils;
import com.belnotix.ninja.utils.ResponseHelper;
import com.belnotix.ninja.utils.ToastUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Home's Quiz tab: one question with four options. An answer is posted once; the reply's message
 * is shown and the new balance goes to the "balance" pref and the "wallet" broadcast.
 */
public class QuizFragment extends Fragment {

    /**
     * Index-aligned with the options array: options[i] sends ANSWERS[i] and shows the server's
     * "option_" field for that letter in lower case.
     */
    private static final String[] ANSWERS = {"A", "B", "C", "D"};

    private View rootView;
    private TextView questionText, resultText;
    private Button[] options;
    /**
     * Set only by a successful quiz load; submit sends whatever it holds at tap time.
     */
    private String questionId;
    private SharedPreferences sharedPreferences;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_quiz, container, false);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        questionText = (TextView) rootView.findViewById(R.id.quiz_question);
        resultText = (TextView) rootView.findViewById(R.id.quiz_result);
        options = new Button[]{(Button) rootView.findViewById(R.id.quiz_option_a), (Button) rootView.findViewById(R.id.quiz_option_b),
                (Button) rootView.findViewById(R.id.quiz_option_c), (Button) rootView.findViewById(R.id.quiz_option_d)};
        // Each listener captures its own final letter, so tapping the third button submits "C".
        for (int i = 0; i < options.length; i++) {
            final String answer = ANSWERS[i];
            options[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submit(answer);
                }
            });
        }
        loadQuiz();
        return rootView;
    }

    private void loadQuiz() {
        // When the "network_state" pref is false, no request is made and the question and option
        // texts stay as inflated.
        if (!sharedPreferences.getBoolean("network_state", false)) {
            new ToastUtils(getActivity()).showNoInternetToast();
            return;
        }
        RequestParams params = new RequestParams();
        params.put("id", sharedPreferences.getString("id", ""));
        new AuthUtils(getActivity()).getAuthHeaderClient(new AsyncHttpClient()).post(WebUrls.QUIZ, new AuthUtils(getActivity()).setExtraAuth(params), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject obj = new JSONObject(new ResponseHelper(getActivity()).getJSON(new String(responseBody, "UTF-8")));
                    // Only a success of 1 fills the question; any other value shows the server's
                    // "msg" in the question text instead.
                    if (obj.getInt("success") == 1) {
                        questionId = obj.getString("question_id");
                        questionText.setText(obj.getString("question"));
                        for (int i = 0; i < options.length; i++) {
                            // For i = 0 this reads "option_a" and shows, for example, "A. Paris".
                            options[i].setText(ANSWERS[i] + ". " + obj.getString("option_" + ANSWERS[i].toLowerCase()));
                            options[i].setVisibility(View.VISIBLE);
                        }
                    } else {
                        questionText.setText(obj.getString("msg"));
                    }
                } catch (Exception e) {
                    // Parse errors and missing keys are only logged, leaving the screen as it was.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                onError(statusCode);
            }
        });
    }

    private void submit(String answer) {
        // Disabling the buttons before the request stops a second tap from posting another answer
        // while this one is pending.
        setOptionsEnabled(false);
        RequestParams params = new RequestParams();
        params.put("id", sharedPreferences.getString("id", ""));
        params.put("question_id", questionId);
        params.put("answer", answer);
        new AuthUtils(getActivity()).getAuthHeaderClient(new AsyncHttpClient()).post(WebUrls.QUIZ_SUBMIT, new AuthUtils(getActivity()).setExtraAuth(params), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject obj = new JSONObject(new ResponseHelper(getActivity()).getJSON(new String(responseBody, "UTF-8")));
                    // The message is shown whatever the success flag, so the reply to a wrong
                    // answer appears too.
                    resultText.setText(obj.getString("msg"));
                    if (obj.getInt("success") == 1) {
                        // The pref is committed before the float parse, so a balance that isn't a
                        // number still updates the pref but skips the broadcast.
                        sharedPreferences.edit().putString("balance", obj.getString("balance")).commit();
                        // "wallet" listeners receive the balance as a float extra, so "12.50"
                        // becomes 12.5f.
                        getActivity().sendBroadcast(new Intent("wallet").putExtra("wallet_balance", Float.parseFloat(obj.getString("balance"))));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Only a failed request unlocks the buttons so the user can answer again.
                setOptionsEnabled(true);
                onError(statusCode);
            }
        });
    }

    private void setOptionsEnabled(boolean enabled) {
        for (Button option : options)
            option.setEnabled(enabled);
    }

    private void onError(int statusCode) {
        // The callback can arrive after the fragment has left its activity; with no activity there
        // is nothing to show, so it returns.
        if (getActivity() == null)
            return;
        if (statusCode == 401)
            new AuthUtils(getActivity()).on401Error();
        else
            new ToastUtils(getActivity()).showNoInternetToast();
    }
}
