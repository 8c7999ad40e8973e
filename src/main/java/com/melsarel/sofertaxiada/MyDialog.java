/*
 * A custom dialog built through a fluent Builder that collects title, message, button texts and
 * listeners, a rating value and progress, cancel and back flags. create() inflates the my_dialog
 * layout, shows or hides each part based on what was set, and returns a new MyDialog. The Builder
 * keeps the last dialog, its layout, message view and rating bar, so callers can reach them
 * afterwards through getMessage, getRatingBar and update. After each build, create() resets
 * showProgress, isCancelable and enableBack to their defaults, so those must be set again before
 * every create() call, while texts, listeners and the rating carry over.
 */
package com.melsarel.sofertaxiada;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

public class MyDialog extends Dialog {
    /**
     * Copied from the Builder in create(); when false, the back key leaves the dialog open.
     */
    boolean enableBack = true;


    private MyDialog(Context context) {
        super(context);
    }

    @Override
    public void onBackPressed() {
        // Skipping both calls swallows the back press, so the dialog stays on screen.
        if (enableBack) {
            super.onBackPressed();
            MyDialog.this.dismiss();
        }
    }

    /**
     * Looks up the message view in the content that create() installed, so it only works on a
     * dialog that came from create().
     */
    public void setMessage(String message) {
        ((TextView) findViewById(R.id.message)).setText(message);
    }

    /**
     * The float rating is truncated to an int (for example, 3.5 stars becomes 3), and the result
     * is 0 if the lookup or cast throws.
     */
    public int getRating() {
        int rating = 0;
        try {
            rating = (int) ((RatingBar) findViewById(R.id.ratingBar)).getRating();
        } catch (Exception e) {
        }
        return rating;
    }

    public static class Builder {
        private Context context;
        private String message;
        private String title;
        private String positiveButtonText;
        private String negativeButtonText;
        /**
         * The view inflated by the latest create(); it is null before the first one, which
         * update() tolerates.
         */
        private View layout;
        private TextView myMessage;
        private RatingBar myRating;
        /**
         * Initial star count for the rating bar; it is only used when showRating is set.
         */
        private int rating = 0;
        private OnClickListener
                positiveButtonClickListener,
                negativeButtonClickListener;
        private boolean showProgress = false;
        private boolean isCancelable = false;
        private boolean enableBack = true;
        private boolean showRating = false;
        /**
         * The most recent dialog built by create(); each call to create() overwrites it.
         */
        private MyDialog dialog;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Any call turns the rating bar on, even with 0, and nothing in create() turns it off
         * again for later dialogs from this Builder.
         */
        public Builder setRating(int rating) {
            showRating = true;
            this.rating = rating;
            return this;
        }

        /**
         * Returns the bar from the latest create(), or null if create() has not run yet.
         */
        public RatingBar getRatingBar() {
            return this.myRating;
        }

        public TextView getMessage() {
            return this.myMessage;
        }


        public Builder setMessage(int message) {
            // Resolves the resource id to text through the context, at call time.
            this.message = (String) context.getText(message);
            return this;
        }

        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder showProgress(boolean showProgress) {
            this.showProgress = showProgress;
            return this;
        }

        public Builder setCancelable(boolean isCancelable) {
            this.isCancelable = isCancelable;
            return this;
        }

        public Builder setBackAction(boolean enableBack) {
            this.enableBack = enableBack;
            return this;
        }

        public Builder setPositiveButton(int positiveButtonText, OnClickListener listener) {
            this.positiveButtonText = (String) context.getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonText, OnClickListener listener) {
            this.negativeButtonText = (String) context.getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * Marks the last built layout for a new layout pass; if create() has not run, the failure
         * is swallowed.
         */
        public void update() {
            try {
                layout.forceLayout();
            } catch (Exception ignored) {
            }
        }

        /**
         * Wires every part of the layout from the Builder's fields, then installs it as the dialog
         * content.
         */
        public MyDialog create() {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Locals, so each dialog's buttons keep its own dialog and listeners when this Builder
            // creates another one.
            final MyDialog dialog = this.dialog = new MyDialog(context);
            final OnClickListener positiveButtonClickListener = this.positiveButtonClickListener;
            final OnClickListener negativeButtonClickListener = this.negativeButtonClickListener;
            // The title feature has to be requested before any setContentView call on the dialog.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.my_dialog);
            // A separate copy is inflated and configured here, and kept for update(). It replaces
            // the content set above when setContentView(layout) runs near the end.
            final View layout = this.layout = inflater.inflate(R.layout.my_dialog, null, false);

            // set the confirm button
            if (positiveButtonText != null) {
                ((Button) layout.findViewById(R.id.positiveButton)).setText(positiveButtonText);
                // When text is set but the listener is null, no click handler is attached here, so
                // the button is visible but clicking it does not dismiss the dialog.
                if (positiveButtonClickListener != null) {
                    layout.findViewById(R.id.positiveButton).setOnClickListener(v -> {
                        // The listener runs before dismiss, so it can still read the dialog's
                        // views, such as the rating.
                        positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        ((Button) layout.findViewById(R.id.positiveButton)).setText("SS");
                        // The button always closes the dialog, whatever the listener did.
                        dialog.dismiss();
                    });
                }
            } else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.positiveButton).setVisibility(View.GONE);
            }

            // Both branches assign myRating, so getRatingBar returns the bar even when it is
            // hidden.
            if (showRating) {
                myRating = layout.findViewById(R.id.ratingBar);
                myRating.setRating(rating);
                myRating.setVisibility(View.VISIBLE);
                // The change listener only reads the value and discards it; the current rating is
                // read later through getRating.
                myRating.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> ratingBar.getRating());
            } else {
                // if no rating requested just set the visibility to GONE
                myRating = layout.findViewById(R.id.ratingBar);
                myRating.setVisibility(View.GONE);
            }
            // set the cancel button
            if (negativeButtonText != null) {
                ((Button) layout.findViewById(R.id.negativeButton)).setText(negativeButtonText);
                if (negativeButtonClickListener != null) {
                    layout.findViewById(R.id.negativeButton).setOnClickListener(v -> {
                        negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        dialog.dismiss();
                    });
                }
            } else {
                // if no cancel button just set the visibility to GONE
                layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
            }
            // set the title and the content message
            try {
                // An exception anywhere in this block is swallowed and skips the rest of the title
                // and message setup.
                if (title != null) {
                    ((TextView) layout.findViewById(R.id.title)).setText(title);
                } else {
                    // if no title set
                    // the title text viewer to GONE
                    layout.findViewById(R.id.title).setVisibility(View.GONE);
                }

                // Kept so that getMessage can change the text after the dialog is built.
                myMessage = layout.findViewById(R.id.message);
                if (message != null) {
                    myMessage.setText(message);
                } else {
                    // if no message set
                    // the message text viewer to GONE
                    myMessage.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }

            if (showProgress) {
                // show progress if must do
                layout.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            } else {
                // else progress must GONE
                layout.findViewById(R.id.progress).setVisibility(View.GONE);
            }

            // Progress is a one-shot setting that returns to hidden for the next create() call.
            showProgress = false;
            // Replaces the content set earlier with the configured copy.
            dialog.setContentView(layout);
            dialog.setCancelable(isCancelable);
            isCancelable = false;
            dialog.enableBack = enableBack;
            enableBack = true;
            try {
                // ColorDrawable(0) is fully transparent, so only the layout's own background is
                // drawn.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            } catch (Exception ignored) {
            }
            return dialog;
        }
    }
}
