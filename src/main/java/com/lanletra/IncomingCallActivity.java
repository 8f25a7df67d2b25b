/*
 * Shows a full-screen incoming-call screen over the lock screen, built in code from the launching
 * intent's extras, and turns the user's choice into a service stop plus, when answering, a deep
 * link into the main app. render rebuilds the whole view tree from getIntent() on creation and on
 * each new intent, first removing transition overlays and pulse animators. Taps and drags on the
 * two round buttons go through animateAction, which plays a zoom-and-fade transition and runs
 * decline or answer 640 ms later only if the intent is unchanged. answer may wait on keyguard
 * dismissal or a credential screen; pendingUnlockIntent and acted tie that asynchronous result to
 * the intent it began with.
 */
package com.lanletra;

import android.animation.ValueAnimator;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.util.ArrayList;

import org.json.JSONObject;

public class IncomingCallActivity extends AppCompatActivity implements DefaultHardwareBackBtnHandler {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so an
     * older instance's destroy cannot unregister a newer one.
     */
    private static IncomingCallActivity instance;
    /**
     * True from onCreate until the registered instance is destroyed; read by other code through
     * this public field.
     */
    public static boolean active = false;
    /**
     * Set once decline or answer commits; while true the buttons swallow touches and both actions
     * return early. onNewIntent and a failed unlock reset it.
     */
    private boolean acted = false;
    /**
     * Intent whose answer is waiting on an unlock result; compared by identity in isCurrentUnlock,
     * so clearing or replacing it makes late unlock callbacks do nothing.
     */
    private Intent pendingUnlockIntent;
    /**
     * True during the 640 ms transition before the chosen action runs; reset by render and by the
     * delayed runnable.
     */
    private boolean animatingAction = false;
    private LinearLayout callRoot;
    private TextView callAvatar;
    /**
     * Overlay views added to callRoot by animateAction and removed again only through
     * clearTransition.
     */
    private View zoomAvatar;
    private View fadeOverlay;
    /**
     * Pulse animators from the current buttons, all cancelled together by stopPulses.
     */
    private final ArrayList<ValueAnimator> pulses = new ArrayList<>();
    /**
     * Request code passed to startActivityForResult for the pre-O credential screen and matched
     * again in onActivityResult.
     */
    private static final int UNLOCK_REQUEST = 702;

    /**
     * render calls this before replacing callRoot, so overlays are removed from the root they were
     * added to and not left behind on a discarded view.
     */
    private void clearTransition() {
        if (zoomAvatar != null) {
            zoomAvatar.animate().cancel();
            if (callRoot != null) callRoot.getOverlay().remove(zoomAvatar);
            zoomAvatar = null;
        }
        if (fadeOverlay != null) {
            fadeOverlay.animate().cancel();
            if (callRoot != null) callRoot.getOverlay().remove(fadeOverlay);
            fadeOverlay = null;
        }
    }

    private void stopPulses() {
        for (ValueAnimator pulse : pulses) pulse.cancel();
        pulses.clear();
    }

    /**
     * The hue is wrapped modulo 360, so offsets such as hue + 65 stay in range: a hue of 350 plus
     * 35 becomes 25.
     */
    private int hueColor(float hue, float saturation, float brightness) {
        return Color.HSVToColor(new float[] { hue % 360f, saturation, brightness });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the hardware volume keys adjust the ringer stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_RING);
        IncomingCallActivity.active = true;
        IncomingCallActivity.instance = this;

        // This activity is the incoming-call presenter. It must be allowed to
        // appear over the lock screen, wake the display and keep it on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        render();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes render read the new extras; clearing pendingUnlockIntent makes any
        // unlock callback still pending for the old intent fail isCurrentUnlock.
        setIntent(intent);
        pendingUnlockIntent = null;
        acted = false;
        render();
    }

    /**
     * Scales by display density and truncates; at density 2.75, dp(28) gives 77 pixels.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private void render() {
        clearTransition();
        stopPulses();
        // The auto-answer action is read once and then cleared, so a later render after a failed
        // unlock does not answer again on its own.
        final boolean autoAnswer = "ANSWER_CALL".equals(getIntent().getAction());
        getIntent().setAction(null);
        final LinearLayout root = new LinearLayout(this);
        callRoot = root;
        animatingAction = false;
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(28), dp(48), dp(28), dp(48));
        // Clipping is disabled along the whole chain so the pulse rings and the enlarged, dragged
        // buttons can draw outside their parents' bounds.
        root.setClipChildren(false);
        root.setClipToPadding(false);
        root.addView(text("NECHAT", 16));

        final String name = getIntent().getStringExtra("name");
        final String displayName = name == null || name.isEmpty() ? "Входящий звонок" : name;
        JSONObject payload;
        // A missing or malformed payload extra falls back to an empty object, so the optString
        // lookups below just return their defaults.
        try { payload = new JSONObject(getIntent().getStringExtra("payload")); } catch (Exception ignored) { payload = new JSONObject(); }
        // The colour seed comes from from_user_id, else otherUserId, else the display name; an
        // empty result also falls back to the display name.
        String userId = payload.optString("from_user_id", payload.optString("otherUserId", displayName));
        if (userId.isEmpty()) userId = displayName;
        // Masking clears the sign bit so both modulo results stay non-negative: a hash of -5
        // becomes 2147483643, giving hue 123 and avatar index 3.
        final int seed = userId.hashCode() & 0x7fffffff;
        final float hue = seed % 360;

        // Background and avatar colours are derived from the caller id.
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[] { hueColor(hue, .62f, .47f), hueColor(hue + 35f, .58f, .23f),
            hueColor(hue + 65f, .42f, .10f) }));

        final String[] avatars = { "🌟", "🦊", "🐼", "🐨", "🐯", "🦁", "🐬", "🦋", "🌻", "🌈", "🐧", "🐻" };
        final TextView avatar = text(avatars[seed % avatars.length], 54);
        callAvatar = avatar;
        GradientDrawable avatarBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[] { hueColor(hue, .52f, .92f), hueColor(hue + 38f, .64f, .65f) });
        avatarBackground.setShape(GradientDrawable.OVAL);
        avatar.setBackground(avatarBackground);
        LinearLayout.LayoutParams avatarLayout = new LinearLayout.LayoutParams(dp(120), dp(120));
        avatarLayout.topMargin = dp(56);
        root.addView(avatar, avatarLayout);

        TextView title = text(displayName, 30);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLayout.topMargin = dp(40);
        root.addView(title, titleLayout);

        boolean video = getIntent().getBooleanExtra("isVideo", false);
        TextView subtitle = text(video ? "Входящий видеозвонок" : "Входящий аудиозвонок", 17);
        subtitle.setPadding(0, dp(16), 0, dp(64));
        root.addView(subtitle);

        final LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER);
        actions.setClipChildren(false);
        actions.setClipToPadding(false);
        // Decline is added before answer, and each holder has weight 1, so the two buttons split
        // the row equally.
        actions.addView(button("Отклонить", 0xFFE5484D, this::decline));
        actions.addView(button("Ответить", 0xFF269D64, this::answer));
        root.addView(actions);
        setContentView(root);
        // The root starts transparent and 12dp low, then fades and slides into place over 180 ms.
        root.setAlpha(0f);
        root.setTranslationY(dp(12));
        root.animate().alpha(1f).translationY(0f).setDuration(180).start();

        // Posted rather than called directly, so the answer runs after render returns and the new
        // content view is installed; this path skips animateAction and its transition.
        if (autoAnswer) root.post(this::answer);
    }

    private View button(String label, int color, Runnable action) {
        LinearLayout holder = new LinearLayout(this);
        holder.setOrientation(LinearLayout.VERTICAL);
        holder.setGravity(Gravity.CENTER);
        holder.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        holder.setClipChildren(false);
        holder.setClipToPadding(false);
        // wave[0] is the pulse phase from 0 to 1 and wave[1] the ring intensity, where 0 hides the
        // rings; an array lets the animator, touch listener and onDraw share mutable values.
        final float[] wave = { 0f, 0f };
        View round = new View(this) {
            final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(android.graphics.Canvas canvas) {
                super.onDraw(canvas);
                if (wave[1] > 0f) {
                    paint.setStyle(android.graphics.Paint.Style.FILL);
                    // Three rings are spaced a third of a cycle apart: at phase 0.8 they sit at
                    // 0.8, 0.133 and 0.467. The radius grows from half the width to 0.9 of it
                    // while the alpha fades from 64 times the intensity toward 0.
                    for (int i = 0; i < 3; i++) {
                        float phase = (wave[0] + i / 3f) % 1f;
                        paint.setColor(color);
                        paint.setAlpha((int)((1f - phase) * 64f * wave[1]));
                        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f,
                            getWidth() * (0.50f + phase * 0.40f), paint);
                    }
                    paint.setAlpha(255);
                }
                // The handset path uses a 24-unit box, scaled to 30dp and centred; the decline
                // button rotates it 135 degrees.
                canvas.save();
                canvas.translate(getWidth() / 2f, getHeight() / 2f);
                canvas.scale(dp(30) / 24f, dp(30) / 24f);
                if (label.equals("Отклонить")) canvas.rotate(135f);
                canvas.translate(-12f, -12f);
                paint.setColor(Color.WHITE);
                paint.setStyle(android.graphics.Paint.Style.STROKE);
                paint.setStrokeWidth(2f);
                paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
                paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
                android.graphics.Path handset = new android.graphics.Path();
                handset.moveTo(5, 3); handset.lineTo(9, 7); handset.lineTo(7, 10);
                handset.quadTo(10, 16, 15, 17); handset.lineTo(18, 15); handset.lineTo(22, 19);
                handset.quadTo(21, 23, 17, 22); handset.quadTo(3, 19, 2, 7); handset.quadTo(2, 4, 5, 3);
                canvas.drawPath(handset, paint);
                canvas.restore();
            }
        };
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setShape(GradientDrawable.OVAL);
        round.setBackground(shape);
        round.setLayoutParams(new LinearLayout.LayoutParams(dp(76), dp(76)));

        // Runs only while the button is pressed: started on ACTION_DOWN, cancelled on release, on
        // cancel, and by stopPulses.
        final ValueAnimator pulse = ValueAnimator.ofFloat(0f, 1f);
        pulse.setDuration(1300);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setInterpolator(new LinearInterpolator());
        pulse.addUpdateListener(animator -> {
            wave[0] = (float) animator.getAnimatedValue();
            holder.invalidate(); round.invalidate();
        });
        pulses.add(pulse);

        round.setContentDescription(label);
        round.setOnClickListener(view -> animateAction(view, action));
        round.setOnTouchListener(new View.OnTouchListener() {
            float startX, startY; boolean dragged = false;
            @Override public boolean onTouch(View view, MotionEvent event) {
                // Returning true here swallows every touch once an action is committed or
                // animating; because this listener consumes all events, clicks only happen through
                // the performClick call below.
                if (acted || animatingAction) return true;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getRawX(); startY = event.getRawY(); dragged = false;
                        wave[1] = 0.55f; pulse.start();
                        view.animate().cancel();
                        view.animate().scaleX(1.07f).scaleY(1.07f).setDuration(130).start();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - startX, dy = event.getRawY() - startY;
                        double distance = Math.hypot(dx, dy);
                        // Motion beyond 8dp marks the gesture as a drag instead of a tap.
                        if (distance > dp(8)) dragged = true;
                        view.animate().cancel();
                        // Charge grows with distance up to 90dp; at 45dp it is 0.5, giving scale
                        // 1.22 and ring intensity 0.775.
                        float charge = Math.min(1f, (float)distance / dp(90));
                        float targetScale = 1.07f + charge * .30f, targetWave = .55f + charge * .45f;
                        view.setScaleX(targetScale); view.setScaleY(targetScale);
                        wave[1] = targetWave;
                        // The button follows the finger but is clamped to 80dp sideways and 100dp
                        // vertically.
                        view.setTranslationX(Math.max(-dp(80), Math.min(dp(80), dx)));
                        view.setTranslationY(Math.max(-dp(100), Math.min(dp(100), dy)));
                        return true;
                    case MotionEvent.ACTION_UP:
                        pulse.cancel(); wave[1] = 0f; view.invalidate();
                        // A tap that never passed 8dp, or a release at least 28dp from the start,
                        // triggers the action. A drag that returns within 28dp, for example out to
                        // 40dp and back to 10dp, only springs the button back.
                        boolean moved = Math.hypot(event.getRawX() - startX, event.getRawY() - startY) >= dp(28);
                        if (!dragged || moved) view.performClick(); else resetButton(view);
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        pulse.cancel(); wave[1] = 0f; view.invalidate(); resetButton(view); return true;
                }
                return false;
            }
        });
        holder.addView(round);

        TextView labelView = text(label, 15);
        labelView.setPadding(0, dp(14), 0, 0);
        holder.addView(labelView);
        return holder;
    }

    /**
     * Springs the button back to its rest position and size with a light overshoot over 280 ms.
     */
    private void resetButton(View view) {
        view.animate().translationX(0).translationY(0).scaleX(1f).scaleY(1f)
            .setInterpolator(new OvershootInterpolator(.7f)).setDuration(280).start();
    }

    private void animateAction(View view, Runnable action) {
        // Guards against a second trigger while an action is committed, in flight or the activity
        // is finishing.
        if (acted || animatingAction || isFinishing()) return;
        animatingAction = true;
        stopPulses();
        // The intent is captured so the delayed action is dropped if onNewIntent replaces it
        // during the transition.
        final Intent sourceIntent = getIntent();
        resetButton(view);

        // Fade the information around the avatar after a slight stagger.
        if (callRoot != null) {
            // Every child except the avatar fades, drops and shrinks, each starting 12 ms after
            // the previous one.
            for (int i = 0; i < callRoot.getChildCount(); i++) {
                View child = callRoot.getChildAt(i);
                if (child == callAvatar) continue;
                child.animate().alpha(0f).translationY(dp(38)).scaleX(.94f).scaleY(.94f)
                    .setInterpolator(new DecelerateInterpolator()).setStartDelay(i * 12L)
                    .setDuration(220).start();
            }
        }

        // Clone the avatar view so its size, colour gradient and content
        // stay identical while it travels to the centre of the dark screen.
        if (callAvatar != null && callRoot != null && callAvatar.getWidth() > 0) {
            // The entrance animation is stopped and forced to its end state so the clone's
            // coordinates match the avatar's final position.
            callRoot.animate().cancel(); callRoot.setAlpha(1f); callRoot.setTranslationY(0f);
            TextView clone = text(callAvatar.getText().toString(), 54);
            // mutate gives the clone its own drawable state, so changes to it do not reach the
            // avatar's background through shared constant state.
            Drawable mutated = callAvatar.getBackground().getConstantState().newDrawable().mutate();
            clone.setBackground(mutated);
            int width = callAvatar.getWidth(), height = callAvatar.getHeight();
            // Views in an overlay are not laid out by the parent, so the clone is measured and
            // placed by hand on the avatar's bounds.
            clone.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            clone.layout(callAvatar.getLeft(), callAvatar.getTop(), callAvatar.getRight(), callAvatar.getBottom());
            clone.setPivotX(width / 2f); clone.setPivotY(height / 2f);
            callRoot.getOverlay().add(clone); zoomAvatar = clone;
            callAvatar.setAlpha(0f);

            // The scale lets the circle cover the whole root: a 1080 by 2340 root with a 330-pixel
            // avatar gives a diagonal of about 2577, so 2577 / 330 × 1.12 ≈ 8.75.
            float scale = (float)Math.hypot(callRoot.getWidth(), callRoot.getHeight()) / width * 1.12f;
            // The avatar is a direct child of the root, so its left and top are root-relative and
            // this offset moves its centre to the root's centre.
            float centreX = callRoot.getWidth() / 2f - (callAvatar.getLeft() + width / 2f);
            float centreY = callRoot.getHeight() / 2f - (callAvatar.getTop() + height / 2f);
            clone.animate().translationX(centreX).translationY(centreY).scaleX(scale)
                .scaleY(scale).setInterpolator(new PathInterpolator(.20f,.70f,.20f,1f)).setDuration(460).start();

            View fade = new View(this); fade.setBackgroundColor(Color.BLACK); fade.setAlpha(0f);
            fade.layout(0, 0, callRoot.getWidth(), callRoot.getHeight());
            callRoot.getOverlay().add(fade); fadeOverlay = fade;
            // The black cover starts at 380 ms and ends at 620 ms, before the action runs at 640
            // ms.
            fade.animate().alpha(1f).setStartDelay(380).setDuration(240)
                .setInterpolator(new AccelerateDecelerateInterpolator()).start();
        }

        view.postDelayed(() -> {
            // The action is skipped if the activity is going away or a new intent arrived;
            // otherwise the animating flag is cleared first so the action's own checks do not see
            // it.
            if (isFinishing() || isDestroyed() || sourceIntent != getIntent()) return;
            animatingAction = false; action.run();
        }, 640);
    }

    /**
     * acted makes a repeat call do nothing; the stop request carries the call uuid before the
     * activity finishes.
     */
    private void decline() {
        if (acted) return; acted = true;
        Intent stop = new Intent(this, IncomingCallService.class).setAction("STOP_SERVICE");
        stop.putExtra("uuid", getIntent().getStringExtra("uuid")); startService(stop); finish();
    }

    /**
     * Prefers the canonical key, then the legacy key, then an empty string.
     */
    private String pick(JSONObject data, String canonical, String legacy) {
        return data.optString(canonical, data.optString(legacy, ""));
    }

    /**
     * Answers at once when the device is unlocked; otherwise it dismisses the keyguard (O and
     * later) or opens a credential screen, and finishes the answer only when that succeeds.
     */
    private void answer() {
        if (acted || isFinishing() || isDestroyed()) return;
        acted = true;
        final Intent source = getIntent();
        pendingUnlockIntent = source;
        KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service is treated like an unlock that could not be shown, so the
        // user gets the retry toast.
        if (keyguard == null) { unlockFailed(source, true); return; }
        if (!keyguard.isKeyguardLocked()) { completeAnswer(source); return; }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Ask the system to dismiss the keyguard; cancelling or failing
                // stays on the incoming-call screen.
                keyguard.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                    @Override public void onDismissSucceeded() { completeAnswer(source); }
                    @Override public void onDismissCancelled() { unlockFailed(source, false); }
                    @Override public void onDismissError() { unlockFailed(source, true); }
                });
            } else {
                @SuppressWarnings("deprecation")
                Intent credentialIntent = keyguard.createConfirmDeviceCredentialIntent(
                    "Ответить на звонок", "Разблокируйте телефон, чтобы открыть звонок");
                // A null credential intent means no confirmation screen can be shown and is
                // treated as unavailable.
                if (credentialIntent != null) startActivityForResult(credentialIntent, UNLOCK_REQUEST);
                else unlockFailed(source, true);
            }
        } catch (Exception error) { unlockFailed(source, true); }
    }

    private boolean isCurrentUnlock(Intent source) {
        // Identity checks tie a callback to the exact intent and pending request it started with,
        // so results arriving after a new intent or after finishing are ignored.
        return source != null && pendingUnlockIntent == source && getIntent() == source
            && !isFinishing() && !isDestroyed();
    }

    /**
     * Re-renders the screen, because the transition faded it out, and allows another attempt. The
     * toast appears only when unlocking could not be shown, not when the user cancelled.
     */
    private void unlockFailed(Intent source, boolean unavailable) {
        if (!isCurrentUnlock(source)) return;
        pendingUnlockIntent = null;
        acted = false;
        render();
        if (unavailable) {
            Toast.makeText(this,
                "Не удалось открыть разблокировку. Разблокируйте телефон и нажмите «Ответить» снова.",
                Toast.LENGTH_LONG).show();
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != UNLOCK_REQUEST) return;
        // Uses the stored pending intent; if it was cleared by onNewIntent, isCurrentUnlock
        // rejects the null and nothing happens.
        if (resultCode == RESULT_OK) completeAnswer(pendingUnlockIntent);
        else unlockFailed(pendingUnlockIntent, false);
    }

    /**
     * Builds the call deep link from the payload, extras and URL parameters, stores it, opens the
     * app with it, stops the service and closes this screen.
     */
    private void completeAnswer(Intent source) {
        if (!isCurrentUnlock(source)) return;
        pendingUnlockIntent = null;
        JSONObject data;
        try { data = new JSONObject(getIntent().getStringExtra("payload")); }
        catch (Exception ignored) { data = new JSONObject(); }
        // Fill in any parameters from the call URL that the payload lacks.
        try {
            // The url extra takes precedence over the payload's url field, and existing payload
            // keys are never overwritten by URL parameters.
            String rawUrl = getIntent().getStringExtra("url");
            Uri callUri = Uri.parse(rawUrl != null ? rawUrl : data.optString("url", ""));
            for (String name : callUri.getQueryParameterNames()) {
                if (!data.has(name)) data.put(name, callUri.getQueryParameter(name));
            }
        } catch (Exception ignored) {}
        // The legacy payload keys are read through pick when the canonical ones are absent. The
        // call is video if either the extra or the payload type says so.
        Uri.Builder uri = new Uri.Builder().scheme("nechat").authority("chat").appendPath("call")
            .appendQueryParameter("callId", getIntent().getStringExtra("uuid"))
            .appendQueryParameter("chatId", pick(data, "chatId", "chat_id"))
            .appendQueryParameter("otherUserId", pick(data, "otherUserId", "from_user_id"))
            .appendQueryParameter("otherName", getIntent().getStringExtra("name"))
            .appendQueryParameter("otherAvatar", pick(data, "callerAvatar", "caller_avatar"))
            .appendQueryParameter("type", getIntent().getBooleanExtra("isVideo", false)
                || "video".equals(data.optString("type")) ? "video" : "audio")
            .appendQueryParameter("isIncoming", "true")
            // Marks the call as already accepted on the native screen.
            .appendQueryParameter("acceptedInCallKit", "true");
        Uri opened = uri.build();
        // Persist the accepted-call URL as a hand-off for the main app.
        getSharedPreferences("nechat_call_handoff", MODE_PRIVATE).edit()
            .putString("accepted_uri", opened.toString())
            .putLong("accepted_at", System.currentTimeMillis()).commit();
        // If the package has no launch intent, the app is not opened, but the service is still
        // stopped and the screen finishes.
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            open.setData(opened); open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(open);
        }
        startService(new Intent(this, IncomingCallService.class).setAction("STOP_SERVICE"));
        finish();
    }

    @Override protected void onDestroy() {
        clearTransition();
        stopPulses();
        // Only the registered instance clears the static fields, leaving a newer instance's
        // registration intact.
        if (instance == this) { instance = null; active = false; }
        super.onDestroy();
    }

    public static IncomingCallActivity getInstance() { return instance; }

    /**
     * Decline also sends the service stop request with the uuid; the other path just finishes.
     */
    public void destroyActivity(boolean isDecline) {
        if (isDecline) decline(); else finish();
    }

    /**
     * Back presses are ignored, so the screen closes only through its buttons, an unlock
     * completion or destroyActivity.
     */
    @Override public void invokeDefaultOnBackPressed() {}
    @Override public void onBackPressed() {}
}
