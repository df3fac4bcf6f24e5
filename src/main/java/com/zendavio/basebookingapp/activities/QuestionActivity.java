/*
 * Shows a reservation's question definitions in a list, collects the answers with optional photos,
 * uploads those photos to Cloudinary and posts each answer to the web service. onCreate reads a
 * QuestionActivityDataWrapper from the intent and sorts its questions by order. It also sorts the
 * allowed digits of Digit questions from high to low, then hands the list to
 * QuestionDefinitionAdapter. onQuestionsAnswered stores the answers and enables the send button.
 * onSendAnswersClicked runs the upload task in the background, and the task's result goes to
 * sendAnswers. A request counter lets the activity finish with ANSWERS_SENT once every posted
 * answer has either succeeded or failed.
 */
package com.zendavio.basebookingapp.activities;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.cloudinary.Cloudinary;
import com.cloudinary.utils.ObjectUtils;
import com.github.mrengineer13.snackbar.SnackBar;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.adapter.QuestionDefinitionAdapter;
import com.zendavio.basebookingapp.adapter.QuestionDefinitionAdapter.QuestionAnswerTemp;
import com.zendavio.basebookingapp.configurations.CloudinaryCredentials;
import com.zendavio.basebookingapp.configurations.GeneralConfiguration;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.fragments.QuestionImageDialogFragment;
import com.zendavio.basebookingapp.tools.QuestionActivityDataWrapper;
import com.zendavio.cocosoftrestapi.entities.QuestionAnswer;
import com.zendavio.cocosoftrestapi.entities.QuestionDefinition;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.enums.AllowedAnswerOption;
import com.zendavio.cocosoftrestapi.requests.PostQuestionAnswer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;
import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class QuestionActivity extends AbstractWebserviceActivity {

    /**
     * Result code set just before the activity finishes after all answer posts have returned.
     */
    public static final int ANSWERS_SENT = 9090;
    /**
     * Intent extra key for the serialized QuestionActivityDataWrapper; onCreate reads it without a
     * null check, so the starting intent must carry it.
     */
    public static final String EXTRA_DATA_WRAPPER = "dataWrapper";

    private ArrayList<QuestionDefinition> questionDefinitionArrayList;
    private QuestionDefinitionAdapter questionDefinitionAdapter;
    /**
     * Latest answers passed to onQuestionsAnswered; while it is null, the send click does nothing.
     */
    private ArrayList<QuestionAnswerTemp> answers;
    /**
     * Number of answer posts still waiting for a callback; sendAnswers sets it and goOnIfReady
     * counts it down.
     */
    private int requests = 0;

    private QuestionActivityDataWrapper questionActivityDataWrapper;
    /**
     * Question the camera was last opened for; onPhotoReturned attaches the photo to it, and each
     * permission grant retries the photo flow with it.
     */
    private QuestionDefinition lastUsedQuestionDefinition;
    /**
     * Built lazily by getCloudinary, and only when the configured credentials are valid.
     */
    private Cloudinary cloudinary;

    /**
     * Runs in the background. For each answer it decodes each image URI at reduced size, encodes
     * it as JPEG, uploads the bytes and adds the returned URL to that answer. onPostExecute then
     * runs on the main thread with the same answer objects.
     */
    private AsyncTask<QuestionAnswerTemp, Void, ArrayList<QuestionAnswerTemp>> uploadImagesForQuestionAnswerTempTask = new AsyncTask<QuestionAnswerTemp, Void, ArrayList<QuestionAnswerTemp>>() {
        @Override
        protected ArrayList<QuestionAnswerTemp> doInBackground(QuestionAnswerTemp... params) {
            ArrayList<QuestionAnswerTemp> result = new ArrayList<>();
            // With invalid credentials the answers are handed on without uploading any image.
            if (hasValidCloudinaryCredentials()) {
                for (QuestionAnswerTemp questionAnswerTemp : params) {

                    // A failure on one image is only printed; that image gets no URL, and the
                    // answer is still sent with the URLs gathered so far.
                    for (String uri : questionAnswerTemp.getImageUris()) {
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // A sample size above 1 makes the decoder return a smaller bitmap,
                            // which keeps memory and upload size down before compression.
                            options.inSampleSize = 5;

                            ContentResolver cr = getContentResolver();
                            try {
                                InputStream image_stream;
                                image_stream = cr.openInputStream(Uri.parse(uri));
                                Bitmap bitmap = BitmapFactory.decodeStream(image_stream, null, options);
                                image_stream.close();
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // JPEG quality 80 on the 0 to 100 scale of Bitmap.compress.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                                byte[] bitmapdata = baos.toByteArray();
                                Log.e("Photo", "cloudinary image start");
                                // The public id comes from createPublicId, and the answer's
                                // comment is stored as the image caption context. The map
                                // Cloudinary returns holds the hosted image's "url".
                                Map upload = getCloudinary().uploader().upload(bitmapdata, ObjectUtils.asMap("public_id", createPublicId(), "context", "caption=" + questionAnswerTemp.getComment()));
                                String url = (String) upload.get("url");
                                questionAnswerTemp.addImageUrl(url);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    result.add(questionAnswerTemp);
                }
            } else {
                // Without valid credentials the answers go on unchanged, so they are posted with
                // no image URLs.
                Collections.addAll(result, params);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<QuestionAnswerTemp> questionAnswerTempArrayList) {
            super.onPostExecute(questionAnswerTempArrayList);
            // Runs on the main thread, so sendAnswers can queue requests and later close the
            // activity from here.
            sendAnswers(questionAnswerTempArrayList);
        }
    };

    @Override
    protected void onBaseInitialized() {
        // NOP
    }

    @Override
    protected boolean useHomeAsBack() {
        return true;
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.normal;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish(); // close this activity and return to the previous activity (if there is any)
                useBackTransition();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Everything in onCreate depends on the EXTRA_DATA_WRAPPER extra. Its command chooses a start
     * or end title, and its reservation id goes to the adapter.
     */
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        questionActivityDataWrapper = (QuestionActivityDataWrapper) getIntent().getSerializableExtra(EXTRA_DATA_WRAPPER);

        if (questionActivityDataWrapper.getCommand() == StartEndReservationActivity.Command.start) {
            setTitle(R.string.questions_title_start);
        } else {
            setTitle(R.string.questions_title_end);
        }

        questionDefinitionArrayList = questionActivityDataWrapper.getQuestionDefinitionArrayList();
        Collections.sort(questionDefinitionArrayList, new Comparator<QuestionDefinition>() {
            @Override
            public int compare(QuestionDefinition lhs, QuestionDefinition rhs) {
                // Ascending by order: questions with orders 3, 1, 2 are listed as 1, 2, 3.
                return lhs.getOrder() - rhs.getOrder();
            }
        });
        for (QuestionDefinition q : questionDefinitionArrayList) {
            if (q.getAllowedAnswerOption() == AllowedAnswerOption.Digit) {
                Collections.sort(q.getAllowedAnswerDigits(), new Comparator<Integer>() {
                    @Override
                    public int compare(Integer lhs, Integer rhs) {
                        // Descending: allowed digits [1, 5, 3] become [5, 3, 1]. The list is
                        // sorted in place, so the wrapper's question objects change too.
                        return rhs - lhs;
                    }
                });
            }
        }

        // The adapter receives the same list the sorts above reordered in place.
        questionDefinitionAdapter = new QuestionDefinitionAdapter(this, questionActivityDataWrapper.getReservation().getId(), questionDefinitionArrayList);
        ListView listViewQuestions = (ListView) findViewById(R.id.questions_list_view);
        listViewQuestions.setItemsCanFocus(true);
        listViewQuestions.setAdapter(questionDefinitionAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Deletes the public temporary photo files EasyImage created while this activity was
        // alive.
        EasyImage.clearPublicTemp(this);
    }

    /**
     * Each call replaces the stored answers; once enabled here, the send button stays enabled.
     */
    public void onQuestionsAnswered(ArrayList<QuestionAnswerTemp> answers) {
        this.answers = answers;
        findViewById(R.id.questions_button_send).setEnabled(true);
    }

    /**
     * Turns the adapter's temporary answers into REST entities, copying question number, answer,
     * reservation id, comment and any image URLs the upload task added.
     */
    private ArrayList<QuestionAnswer> generateRealAnswers(ArrayList<QuestionAnswerTemp> answers) {
        ArrayList<QuestionAnswer> result = new ArrayList<>();
        for (QuestionAnswerTemp temp : answers) {
            QuestionAnswer a = new QuestionAnswer(temp.getQuestionNo(), temp.getAnswer(), temp.getReservationId(), temp.getComment());
            a.setImageUrls(temp.getImageUrls());
            result.add(a);
        }
        return result;
    }

    /**
     * Shows the progress dialog that goOnIfReady hides after the last post returns. The uploads
     * then run on the task held in the field above.
     */
    public void sendImagesIfNeeded(ArrayList<QuestionAnswerTemp> answers) {
        showProgressDialog(R.string.general_please_wait);
        QuestionAnswerTemp[] answerArray = answers.toArray(new QuestionAnswerTemp[answers.size()]);
        uploadImagesForQuestionAnswerTempTask.execute(answerArray);
    }

    /**
     * Resets the counter, then counts each post as it is queued. Both success and error count it
     * down, so a failed post does not stop the activity from finishing. With three answers,
     * requests reaches 3, and the third callback, in any order, brings it to 0.
     */
    public void sendAnswers(ArrayList<QuestionAnswerTemp> answers) {
        requests = 0;
        ArrayList<QuestionAnswer> realQuestionAnswers = generateRealAnswers(answers);
        for (QuestionAnswer qa : realQuestionAnswers) {
            requests++;
            PostQuestionAnswer postQuestionAnswer = new PostQuestionAnswer(getRequestParameter(), qa) {
                @Override
                public void deliverRequestError(RequestError error) {
                    goOnIfReady();
                }

                @Override
                protected void deliverResponse(String response) {
                    goOnIfReady();
                }

            };
            addRequestToQueue(postQuestionAnswer);
        }
    }

    /**
     * Called from every post callback. Only the call that brings the counter to zero hides the
     * dialog, sets ANSWERS_SENT and closes the activity.
     */
    private void goOnIfReady() {
        requests--;
        if (requests == 0) {
            hideProgressDialog();
            setResult(ANSWERS_SENT);
            finish();
            useNextTransition();
        }
    }

    public void onSendAnswersClicked(View v) {
        if (answers != null) {
            sendImagesIfNeeded(answers);
        }
    }

    public void onCloseClicked(View v) {
        onBackPressed();
    }

    /**
     * Asks for camera, then read-storage, then write-storage permission, one per call. Each grant
     * calls this method again with the stored question, so the next missing permission is
     * requested. A refusal shows a snackbar whose action opens the app's settings. The camera
     * opens only when all three permissions are held.
     */
    public void onTakeAPhotoClicked(QuestionDefinition qd) {
        this.lastUsedQuestionDefinition = qd;
        // Nammu has to be initialized with this activity before its permission checks and
        // requests.
        Nammu.init(this);
        if (!Nammu.hasPermission(this, Manifest.permission.CAMERA)) {
            Nammu.askForPermission(this, Manifest.permission.CAMERA, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    onTakeAPhotoClicked(lastUsedQuestionDefinition);
                }

                @Override
                public void permissionRefused() {
                    showError(R.string.warning_camera_permission_missing, R.string.action_settings,
                            new SnackBar.OnMessageClickListener() {
                                @Override
                                public void onMessageClick(Parcelable token) {
                                    openInstalledAppDetails();
                                }
                            });
                }
            });
        } else if (!Nammu.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Nammu.askForPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    onTakeAPhotoClicked(lastUsedQuestionDefinition);
                }

                @Override
                public void permissionRefused() {
                    showError(R.string.warning_external_storage_permission_missing, R.string.action_settings,
                            new SnackBar.OnMessageClickListener() {
                                @Override
                                public void onMessageClick(Parcelable token) {
                                    openInstalledAppDetails();
                                }
                            });
                }
            });
        } else if (!Nammu.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Nammu.askForPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    onTakeAPhotoClicked(lastUsedQuestionDefinition);
                }

                @Override
                public void permissionRefused() {
                    showError(R.string.warning_external_storage_permission_missing, R.string.action_settings,
                            new SnackBar.OnMessageClickListener() {
                                @Override
                                public void onMessageClick(Parcelable token) {
                                    openInstalledAppDetails();
                                }
                            });
                }
            });
        } else {
            EasyImage.openCamera(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passes the system's permission answer to Nammu so it can call the PermissionCallback
        // given to askForPermission.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // EasyImage checks whether the result belongs to it. A picked file goes to
        // onPhotoReturned, and picker errors are ignored.
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {

            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source) {
            }

            @Override
            public void onImagePicked(File imageFile, EasyImage.ImageSource source) {
                onPhotoReturned(imageFile);
            }

            @Override
            public void onCanceled(EasyImage.ImageSource source) {
                super.onCanceled(source);
                // remove the taken photo if it was canceled
                if (source == EasyImage.ImageSource.CAMERA) {
                    // A cancelled camera capture can leave a file behind; it is deleted here.
                    File photoFile = EasyImage.lastlyTakenButCanceledPhoto(QuestionActivity.this);
                    if (photoFile != null) photoFile.delete();
                }
            }
        });
    }

    private void onPhotoReturned(File imageFile) {
        // Stores the photo as a file URI string under the last used question. The upload task
        // later opens that string with the ContentResolver.
        questionDefinitionAdapter.addImage(lastUsedQuestionDefinition, imageFile.toURI().toString());
    }

    /**
     * Generates a Cloudinary Public ID from the item ID, reservation ID and current date and time
     */
    private String createPublicId() {
        // Yields itemId/reservationId_ followed by the UTC date and time to milliseconds. Using
        // UTC keeps ids independent of the device time zone, and the slash makes Cloudinary treat
        // the item id as a folder.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmssSSS");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return questionActivityDataWrapper.getReservation().getItem().getId() + "/" + questionActivityDataWrapper.getReservation().getId() +
                "_" + sdf.format(new Date());
    }

    /**
     * Builds the client once from the configured cloud name and key pair, and reuses it
     * afterwards. The upload task calls this only after hasValidCloudinaryCredentials has returned
     * true.
     */
    @NonNull
    private Cloudinary getCloudinary() {
        GeneralConfiguration generalConfiguration = getRuntimeConfiguration().getGeneralConfiguration();
        if (cloudinary == null && hasValidCloudinaryCredentials()) {
            CloudinaryCredentials cloudinaryCredentials = generalConfiguration.getCloudinaryCredentials();
            Map<String, String> config = new HashMap<>();
            config.put("cloud_name", cloudinaryCredentials.getCloudName());
            config.put("api_key", cloudinaryCredentials.getApiKey());
            config.put("api_secret", cloudinaryCredentials.getApiSecret());
            cloudinary = new Cloudinary(config);
        }
        return cloudinary;
    }

    /**
     * Delegates to the runtime configuration's general settings. Its result alone decides whether
     * the upload task uploads anything.
     */
    public boolean hasValidCloudinaryCredentials() {
        return getRuntimeConfiguration().getGeneralConfiguration().hasValidCloudinaryCredentials();
    }

    public void onImageClicked(QuestionDefinition qd, String uri) {
        // Shows the image for the given question and URI in a dialog fragment tagged "image".
        QuestionImageDialogFragment imageDialogFragment = QuestionImageDialogFragment.newInstance(qd, uri);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        imageDialogFragment.show(ft, "image");
    }

    public void onDeleteImageClicked(QuestionDefinition qd, String uri) {
        // Removes the image from the adapter, so the upload task never sees it.
        questionDefinitionAdapter.removeImage(qd, uri);
    }

}
