/*
 * Renders a reservation's questions as list rows, each either a yes/no pair of radio buttons or,
 * for any other allowed answer option, a star rating, and keeps answers in memory keyed by
 * question. Row listeners feed processAnswer, which may open a hotline or confirmation dialog,
 * creates or updates the QuestionAnswerTemp, hands every answer to the hosting QuestionActivity
 * once each question has one, and redraws the list. Yes and no are stored as the codes 10 and 12,
 * and a rating is stored as the allowed digit at the chosen star. A photo and comment section
 * shows in a row only while the question's condition on its current answer holds; addImage and
 * removeImage change that row's images.
 */
package com.zendavio.basebookingapp.adapter;

import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.QuestionActivity;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.QuestionDefinition;
import com.zendavio.cocosoftrestapi.enums.AllowedAnswerOption;
import com.zendavio.cocosoftrestapi.enums.AnswerCondition;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class QuestionDefinitionAdapter extends BaseAdapter {

    /**
     * Height in dp of each photo thumbnail in a row's gallery; getView converts it to pixels for
     * the current screen.
     */
    public static final int IMAGE_HEIGHT_IN_DP = 80;
    private QuestionActivity context;
    private int reservationId;
    private ArrayList<QuestionDefinition> questions;
    /**
     * Holds one entry per question the user has answered; a question with no entry counts as
     * unanswered in areAllQuestionsAnswered, and getView reads it to rebuild each row's state.
     */
    private HashMap<QuestionDefinition, QuestionAnswerTemp> answers;

    /**
     * Yes/no conditions are checked against the codes 10 (yes) and 12 (no); digit-list conditions
     * are checked by membership in answerDigits. A null condition always gives false. For example,
     * condition WhenAnswerIsDigitInAssociatedDigitList with digits [1, 2] and answer 2 gives true,
     * and with answer 10 gives false.
     */
    public static boolean isAnswerConditionFulfilled(AnswerCondition answerCondition, ArrayList<Integer> answerDigits, int answer) {
        boolean match = false;
        if (answerCondition != null) {
            if ((answer == 10 && answerCondition.equals(AnswerCondition.WhenAnswerIsYes))
                    || (answer == 12 && answerCondition.equals(AnswerCondition.WhenAnswerIsNo))) {
                match = true;
            } else if (answerDigits != null && answerDigits.contains(answer)
                    && answerCondition.equals(AnswerCondition.WhenAnswerIsDigitInAssociatedDigitList))
                match = true;
        }
        return match;
    }

    public QuestionDefinitionAdapter(final QuestionActivity context, int reservationId, ArrayList<QuestionDefinition> questions) {
        this.context = context;
        this.reservationId = reservationId;
        this.questions = questions;
        answers = new HashMap<>();
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public QuestionDefinition getItem(int i) {
        return questions.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The question number serves as the row id, so ids are only distinct if the question
        // numbers are.
        return getItem(i).getNumber();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused, so each row's
        // listeners and restored state are built fresh from the answers map.
        View rowView;
        final QuestionDefinition qd = getItem(position);
        final QuestionAnswerTemp answer = answers.get(qd);
        TextView titleView;
        EditText commentView;

        if (qd.getAllowedAnswerOption() == AllowedAnswerOption.YesNo) {
            // Yes /No question
            rowView = LayoutInflater.from(context).inflate(R.layout.list_item_question_yes_no, parent, false);
            RadioButton rb_yes = (RadioButton) rowView.findViewById(R.id.question_button_yes);
            RadioButton rb_no = (RadioButton) rowView.findViewById(R.id.question_button_no);

            // Remove the listeners before restoring the checked state
            rb_yes.setOnCheckedChangeListener(null);
            rb_no.setOnCheckedChangeListener(null);
            // Only the stored answer code picks the button; a stored code other than 10 or 12
            // leaves both buttons unchecked.
            if (answer != null) {
                if (answer.getAnswer() == 10) {
                    rb_yes.setChecked(true);
                } else if (answer.getAnswer() == 12) {
                    rb_no.setChecked(true);
                }
            }
            // Only the button turning checked reports an answer, so switching from yes to no sends
            // just one processAnswer call, with 12.
            rb_yes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked)
                        processAnswer(qd, 10, 0);
                }
            });
            rb_no.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked)
                        processAnswer(qd, 12, 0);
                }
            });
        } else {
            // Rating question
            rowView = LayoutInflater.from(context).inflate(R.layout.list_item_question_rating, parent, false);
            RatingBar ratingBar = (RatingBar) rowView.findViewById(R.id.question_ratingBar_digit);
            // Star count and maximum both equal the number of allowed digits, so each star maps to
            // one digit by position.
            ratingBar.setMax(qd.getAllowedAnswerDigits().size());
            ratingBar.setNumStars(qd.getAllowedAnswerDigits().size());
            if (answer != null) {
                ratingBar.setRating(answer.getRating());
            }
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // A user cannot pick zero stars: any rating below 1 is pushed back to 1 so the
                    // index below stays valid.
                    if (fromUser && rating < 1) {
                        ratingBar.setRating(1);
                        rating = 1;
                    }
                    // Only user changes count; a rating set from code, as when restoring a stored
                    // answer, does not call processAnswer. The chosen star picks the digit by
                    // position: with allowed digits [2, 4, 6] and rating 2, index 1 gives answer
                    // 4, and the float rating is kept for redrawing the bar.
                    if (fromUser) {
                        // In case the rating is manually changed by user action
                        processAnswer(qd, qd.getAllowedAnswerDigits().get((int) rating - 1), rating);
                    }
                }
            });
        }

        // Photo section
        LinearLayout imageGallery = (LinearLayout) rowView.findViewById(R.id.question_layout_image_gallery_layout);
        // Clears any thumbnails in the inflated gallery before the stored images are added back.
        imageGallery.removeAllViews();
        View layoutTakePhotos = rowView.findViewById(R.id.question_layout_take_photos);
        layoutTakePhotos.setVisibility(View.GONE);
        // The photo section needs both an existing answer and the show-photos condition on it;
        // before the first answer it stays hidden.
        if (answer != null && isAnswerConditionFulfilled(qd.getShowTakePhotosAnswerCondition(), qd
                .getAnswerDigitsShowingTakePhotos(), answer.getAnswer())) {
            layoutTakePhotos.setVisibility(View.VISIBLE);
            // Show the images already added to the answer
            ArrayList<String> imageUris = answer.getImageUris();
            if (imageUris != null) {
                for (final String uri : imageUris) {
                    // Each thumbnail is a borderless themed ImageView with a fixed height and
                    // wrapped width, so wide images scale down to fit that height.
                    ImageView iv = new ImageView(new ContextThemeWrapper(context, R.style.Widget_AppCompat_Button_Borderless_ReservationDetail), null, 0);
                    iv.setAdjustViewBounds(true);
                    iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    int imageHeight = (int) Tools.convertDpToPixel(IMAGE_HEIGHT_IN_DP, context);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, imageHeight);
                    iv.setLayoutParams(params);
                    Picasso.with(context).load(uri).into(iv);
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap passes the question and the image's URI back to the activity.
                            context.onImageClicked(qd, uri);
                        }
                    });
                    imageGallery.addView(iv);
                }
            }

            // Photos can only be taken with valid Cloudinary credentials
            ImageView imageViewTakeAPhoto = (ImageView) rowView.findViewById(R.id.question_layout_image_view_take_a_photo);
            // Without valid upload credentials the take-a-photo button is hidden, though existing
            // thumbnails still show.
            if (context.hasValidCloudinaryCredentials()) {
                imageViewTakeAPhoto.setVisibility(View.VISIBLE);
                Tools.paintImageInView(imageViewTakeAPhoto, context.getResources().getColor(R.color.questions_take_picture_button));
                imageViewTakeAPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.onTakeAPhotoClicked(qd);
                    }
                });
            } else {
                imageViewTakeAPhoto.setVisibility(View.GONE);
            }

            commentView = (EditText) rowView.findViewById(R.id.question_layout_edit_text_comment);
            // Falls back to a default hint string when the question defines none.
            if (qd.getCommentHint() != null) {
                commentView.setHint(qd.getCommentHint());
            } else {
                commentView.setHint(context.getString(R.string.question_default_comment_hint));
            }
            // The comment is written straight into the answer object on each edit, so it survives
            // the row being rebuilt by later redraws.
            commentView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    answer.comment = s.toString();
                }
            });
            // Restore a previously typed comment
            if (answer.getComment() != null) {
                // The watcher is attached before this restore, so setting the text writes the same
                // string back into the answer's comment.
                commentView.setText(answer.getComment());
            } else {
                commentView.setText("");
            }
        }

        titleView = (TextView) rowView.findViewById(R.id.question_textView_question);
        titleView.setText(qd.getQuestionText());

        return rowView;
    }

    /**
     * Removes the URI from the question's answer and tries to delete the local file at the URI's
     * path; a failed delete is only logged and errors are printed. The list is redrawn even when
     * the question has no answer.
     */
    public void removeImage(QuestionDefinition qd, String uri) {
        final QuestionAnswerTemp answer = answers.get(qd);
        if (answer != null) {
            answer.removeImageUri(uri);
            // Delete also the local file that was used to paint the image
            try {
                File fdelete = new File(Uri.parse(uri).getPath());
                if (fdelete.delete()) {
                    context.log("File " + uri + " deleted!");
                } else {
                    context.log("File " + uri + " NOT deleted!");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        notifyDataSetChanged();
    }

    private void processAnswer(QuestionDefinition question, int answer, float rating) {
        context.log("processAnswer(" + answer + ")");
        // Both the hotline check and the confirmation-text check run on every answer, so one
        // answer can open two dialogs.
        if (isAnswerConditionFulfilled(question.getHotlineCallCondition(), question.getAnswerDigitsRecommendingHotlineCall(), answer)) {
            openCallcenterQuestionFragment(answer);
        }
        if (isAnswerConditionFulfilled(question.getShowConfirmationTextAnswerCondition(), question.getAnswerDigitsShowingConfirmationText(), answer)) {
            openConfirmationTextFragment(question.getConfirmationText(), answer);
        }

        // The previous answer for this question, if any, is updated in place, so its comment and
        // images carry over.
        QuestionAnswerTemp questionAnswerTemp = generateQuestionAnswer(question, answer, rating, answers.get(question));
        // Update answer in answers HashMap
        answers.put(question, questionAnswerTemp);
        // Once every question is answered, each later change reports the full answer list to the
        // activity again.
        if (areAllQuestionsAnswered()) {
            // Inform activity that all questions are answered
            context.onQuestionsAnswered(getAnswersIfAllAnswered());
        }
        // Redrawing lets getView show or hide each row's photo section for the new answer.
        notifyDataSetChanged();
    }

    private void openConfirmationTextFragment(String text, int answer) {
        new AlertDialog.Builder(context, context.getDialogStyle())
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Pressing OK only closes the dialog.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    /**
     * Asks whether to call the hotline; yes hands over to the activity, no only closes the dialog.
     * The answer argument is not read here.
     */
    private void openCallcenterQuestionFragment(final int answer) {
        new AlertDialog.Builder(context, context.getDialogStyle())
                .setMessage(R.string.question_call_callcenter)
                .setPositiveButton(R.string.general_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                context.onCallcenterButtonClicked();
                            }
                        }
                )
                .setNegativeButton(R.string.general_no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                )
                .show();
    }

    /**
     * Returns the same object when one exists, only replacing its answer code and rating;
     * otherwise a new one is built with the question number, the reservation id and an empty
     * comment.
     */
    private QuestionAnswerTemp generateQuestionAnswer(QuestionDefinition question, int answer, float rating, QuestionAnswerTemp previousAnswer) {
        if (previousAnswer != null) {
            previousAnswer.answer = answer;
            previousAnswer.rating = rating;
        } else {
            previousAnswer = new QuestionAnswerTemp(question.getNumber(), answer, reservationId, rating);
        }
        return previousAnswer;
    }

    /**
     * Checks that each question in the list has an entry in the answers map; an empty question
     * list gives true.
     */
    public boolean areAllQuestionsAnswered() {
        for (QuestionDefinition question : questions) {
            if (answers.get(question) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a new list copied from the map's values, so its order follows the HashMap and not
     * the question order; null when any question is unanswered.
     */
    private ArrayList<QuestionAnswerTemp> getAnswersIfAllAnswered() {
        if (areAllQuestionsAnswered()) {
            return new ArrayList<>(answers.values());
        } else return null;
    }

    /**
     * An image is only attached to a question that already has an answer; otherwise the call does
     * nothing and the list is not redrawn.
     */
    public void addImage(QuestionDefinition qd, String imageUri) {
        QuestionAnswerTemp answer = answers.get(qd);
        if (answer != null) {
            answer.addImageUri(imageUri);
            notifyDataSetChanged();
        }
    }

    /**
     * In-memory answer for one question; the answer code, rating and comment may change after
     * creation, while questionNo and reservationId stay fixed.
     */
    public class QuestionAnswerTemp {
        private int questionNo;
        private int answer;
        private int reservationId;
        private float rating;
        private String comment;
        /**
         * Image URIs start as an empty list from the constructor, while imageUrls below stays null
         * until the first addImageUrl.
         */
        private ArrayList<String> imageUris;
        private ArrayList<String> imageUrls;

        public QuestionAnswerTemp(int questionNo, int answer, int reservationId, float rating) {
            this.questionNo = questionNo;
            this.answer = answer;
            this.reservationId = reservationId;
            this.rating = rating;
            this.comment = "";
            imageUris = new ArrayList<>();
        }

        public void addImageUrl(String imageUrl) {
            if (imageUrls == null) {
                imageUrls = new ArrayList<>();
            }
            imageUrls.add(imageUrl);
        }

        public ArrayList<String> getImageUrls() {
            return imageUrls;
        }

        public int getQuestionNo() {
            return questionNo;
        }

        public int getAnswer() {
            return answer;
        }

        public float getRating() {
            return rating;
        }

        public int getReservationId() {
            return reservationId;
        }

        public String getComment() {
            return comment;
        }

        public ArrayList<String> getImageUris() {
            return imageUris;
        }

        /**
         * Creates the URI list if needed; duplicates are allowed, and the result is the list's add
         * result.
         */
        public boolean addImageUri(String imageUri) {
            if (imageUris == null) {
                imageUris = new ArrayList<>();
            }
            return imageUris.add(imageUri);
        }

        /**
         * Removes only the first matching URI and returns false when there is no list or no match.
         */
        public boolean removeImageUri(String imageUri) {
            if (imageUris == null) {
                return false;
            } else {
                return imageUris.remove(imageUri);
            }
        }

        /**
         * Two answers are equal when their question numbers match, whatever their answer, rating,
         * comment or images.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            QuestionAnswerTemp that = (QuestionAnswerTemp) o;

            if (questionNo != that.questionNo) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // The hash is the question number, in line with equals.
            return questionNo;
        }

        /**
         * Rating is not part of this text.
         */
        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer("");
            sb.append("questionNo=").append(questionNo);
            sb.append("\nanswer=").append(answer);
            sb.append("\nreservationId=").append(reservationId);
            sb.append("\ncomment='").append(comment).append('\'');
            sb.append("\nimageUris=").append(imageUris);
            sb.append("\nimageUrls=").append(imageUrls);
            return sb.toString();
        }
    }
}
