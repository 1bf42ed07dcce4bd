/*
 * Takes a card holder's signature for a payment: onCreate stacks a text line with the amount and
 * optional tip, a drawing pad and an accept button. Pressing accept renders the pad into a bitmap,
 * hands it as Base64 PNG to the static listener on BaseReader and closes the activity.
 */
package sr.pago.sdk.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;

import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.readers.BaseReader;

/**
 * Shows the amount and tip of a payment and takes the card holder's signature, which goes to
 * BaseReader.onSignatureCompleteListener as PNG in Base64.
 */
public class SignatureActivity extends AppCompatActivity {

    /**
     * Kept as a field so the accept handler can read its size and draw it after layout.
     */
    private SignaturePad pad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView amount = new TextView(this);
        // Both values come from the launching intent as strings and are shown as given, with no
        // formatting.
        String text = "Amount: " + getIntent().getStringExtra("SIGNATURE_TRANSACTION_AMOUNT_KEY");
        // The tip line appears only when the caller put that extra, so a payment with no tip shows
        // just the amount.
        if (getIntent().hasExtra("SIGNATURE_TRANSACTION_TIP_KEY")) {
            text += "\nTip: " + getIntent().getStringExtra("SIGNATURE_TRANSACTION_TIP_KEY");
        }
        amount.setText(text);
        pad = new SignaturePad(this);
        Button accept = new Button(this);
        accept.setText(Definitions.ACCEPT());
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bitmap takes the pad's size at the moment of the click, so it holds exactly
                // what is visible on screen.
                Bitmap bitmap = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
                // draw paints the white background first and then calls onDraw for the strokes, so
                // the PNG is black on white rather than transparent.
                pad.draw(new Canvas(bitmap));
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                // BaseReader.onSignatureCompleteListener must be set before accept is pressed.
                // NO_WRAP keeps the Base64 text on a single line.
                BaseReader.onSignatureCompleteListener.onSignatureProcessComplete(
                        Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
                // The activity closes right after the callback, so each accept delivers the
                // signature once.
                finish();
            }
        });
        layout.addView(amount);
        // A height of 0 with weight 1 makes the pad fill whatever height the text and button leave
        // free.
        layout.addView(pad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(accept);
        setContentView(layout);
    }

    /** Draws the finger's strokes, black on white. */
    static class SignaturePad extends View {

        /**
         * One path holds every stroke and is never reset, so the signature grows across touches
         * until the activity ends.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignaturePad(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            // The paint keeps its default colour, black, drawn as 6-pixel lines.
            paint.setStrokeWidth(6);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A finger going down starts a new sub-path, so separate strokes are not joined by a
            // line.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else {
                // Every other action, including move, up and cancel, extends the current stroke to
                // the touch point.
                path.lineTo(event.getX(), event.getY());
            }
            invalidate();
            // Returning true claims the gesture, so the view keeps receiving its later move and up
            // events.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }
    }
}
