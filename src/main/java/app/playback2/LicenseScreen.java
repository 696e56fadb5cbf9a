/*
 * Builds and drives a full-screen license page with a code field, clear and paste buttons,
 * activate and trial buttons, a spinner, a status line and an exit button. show builds the layout
 * and stores the field, spinner and status view in fields. requestActivation and updateCooldown
 * later update those fields, so neither has any effect before show has run. A shared refresher
 * runnable is built from the activate, trial and clear buttons and run after edits, request starts
 * and cooldown ticks. Each button's look comes from a {fill, enabled} boolean pair stored as its
 * view tag.
 */
package app.playback2;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import app.activation.EmptyRunnable;
import app.callback.MultiRoleAdapter;
import app.core.ActionTask;
import tv.nova.player.MainActivity;

public final class LicenseScreen {
    /**
     * The activity supplies every context, the finishing check and the content view.
     */
    public final MainActivity activity;
    /**
     * Only its started flag is read here, to refuse showing the page once the app has started.
     */
    public final AppState listener;
    /**
     * Stays null until show runs; requestActivation and updateCooldown return early while it is
     * null.
     */
    public TextView statusView;
    public EditText licenseInput;
    public ProgressBar progressBar;
    /**
     * Set to true once show gets past its guard; this class never sets it back to false.
     */
    public boolean shown = false;
    /**
     * Set to true by requestActivation just before it runs the refresher, so the refresher sees
     * the request as in flight.
     */
    public boolean requesting;
    /**
     * Wall-clock deadline in milliseconds. Zero or any past time counts as no cooldown, and
     * updateCooldown resets it to 0 once it expires.
     */
    public long cooldownUntil;
    /**
     * Non-null from construction, so requestActivation and updateCooldown can call run without a
     * null check before show replaces it.
     */
    public Runnable refresher = new EmptyRunnable();
    /**
     * A single final instance, so updateCooldown can remove an earlier pending post of this exact
     * object before posting it again.
     */
    public final DeferredAction cooldownTick = new DeferredAction(this, 8);

    public LicenseScreen(MainActivity activity, AppState listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Creates a clickable text button with its tag set to {fill, true} and a focus-change
     * listener, then styles it as enabled. Touch focus is turned off, so the focus highlight
     * follows non-touch focus only.
     */
    public final TextView createButton(String label, boolean fill) {
        TextView button = IptvUtils.createTextView(this.activity, label, 14, Palette.textPrimary, true);
        button.setGravity(17);
        button.setClickable(true);
        button.setFocusableInTouchMode(false);
        button.setTag(new boolean[]{fill, true});
        button.setOnFocusChangeListener(new FocusChangeHandler(this, 1));
        this.setButtonState(button, fill, true);
        return button;
    }

    /**
     * Picks colours from three cases. Disabled buttons use surface colours at 45% alpha. Filled
     * buttons use the accent, brightening when focused. Outline buttons use the raised surface,
     * lightening when focused. Focus also thickens the border from 1 to 3 dp and swaps its colour.
     */
    public final void styleButton(TextView button) {
        // Tag holds {fill, enabled}.
        boolean[] t = (boolean[]) button.getTag();
        boolean fill = t[0];
        boolean enabled = t[1];
        boolean focused = button.isFocused();
        MainActivity activity = this.activity;
        int bg;
        int fg;
        if (!enabled) {
            bg = Palette.surface;
            fg = Palette.textSecondary;
        } else if (fill) {
            bg = focused ? Color.rgb(147, 255, 227) : Palette.accent;
            fg = Palette.background;
        } else {
            bg = focused ? Color.rgb(36, 56, 70) : Palette.surfaceRaised;
            fg = Palette.textPrimary;
        }
        button.setBackground(IptvUtils.roundedBackground(bg, IptvUtils.dpToPx(activity, 12.0F),
                IptvUtils.dpToPx(activity, focused ? 3.0F : 1.0F),
                focused ? -1 : Color.rgb(53, 70, 87)));
        button.setTextColor(fg);
        button.setAlpha(enabled ? 1.0F : 0.45F);
    }

    /**
     * The new pair is written into the tag before restyling, because styleButton reads state only
     * from the tag. Disabled buttons also become unfocusable, so focus moves past them.
     */
    public final void setButtonState(TextView button, boolean fill, boolean enabled) {
        button.setTag(new boolean[]{fill, enabled});
        button.setEnabled(enabled);
        button.setFocusable(enabled);
        button.setFocusableInTouchMode(false);
        this.styleButton(button);
    }

    /**
     * Does nothing while the activity is finishing or once the app has started. In that case shown
     * stays unchanged.
     */
    public final void show(String status, Runnable onActivated) {
        MainActivity activity = this.activity;
        // Both checks come first, so a finishing activity or a started app leaves every field
        // untouched.
        if (!activity.isFinishing() && !listener.started) {
            this.shown = true;
            LinearLayout page = IptvUtils.createScreenLayout(activity);
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // Width in dp: a 720 px screen at density 2.0 is 360 dp, so compact. A 1920 px screen
            // at 2.0 is 960 dp, so not compact.
            float widthDp = metrics.widthPixels / metrics.density;
            boolean compact = widthDp < 480.0F;
            // Compact screens get 16 dp of side padding and wide ones 32 dp; the same value limits
            // the card width below.
            int padding = IptvUtils.dpToPx(activity, compact ? 16.0F : 32.0F);
            page.setPaddingRelative(padding, IptvUtils.dpToPx(activity, 16.0F), padding, IptvUtils.dpToPx(activity, 20.0F));
            page.setClipChildren(false);

            // Header: NOVA brand + LICENSE eyebrow
            LinearLayout header = new LinearLayout(activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            TextView brand = IptvUtils.createTextView(activity, "NOVA", 21, Palette.background, true);
            brand.setGravity(Gravity.CENTER);
            brand.setBackground(IptvUtils.roundedBackground(Palette.accent, IptvUtils.dpToPx(activity, 12.0F), 0, 0));
            header.addView(brand, new LinearLayout.LayoutParams(
                IptvUtils.dpToPx(activity, 82.0F),
                IptvUtils.dpToPx(activity, 40.0F)));
            TextView eyebrow = IptvUtils.createTextView(activity, "LICENSE", 13, Palette.textSecondary, true);
            LinearLayout.LayoutParams eyebrowParams = new LinearLayout.LayoutParams(-2, -2);
            eyebrowParams.setMarginStart(IptvUtils.dpToPx(activity, 15.0F));
            header.addView(eyebrow, eyebrowParams);
            page.addView(header);

            // Centered card holds the activation form.
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            int cardPadding = IptvUtils.dpToPx(activity, 22.0F);
            card.setPaddingRelative(cardPadding, IptvUtils.dpToPx(activity, 18.0F), cardPadding, IptvUtils.dpToPx(activity, 18.0F));
            card.setBackground(IptvUtils.roundedBackground(Palette.surface, IptvUtils.dpToPx(activity, 18.0F), 0, 0));
            card.setClipChildren(false);
            card.setClipToPadding(false);

            // The card is capped at 520 dp and never wider than the screen minus both side
            // paddings. For example, 656 px available against a 1040 px cap gives a 656 px card.
            int cardWidth = Math.min(metrics.widthPixels - padding * 2, IptvUtils.dpToPx(activity, 520.0F));
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
            cardParams.width = cardWidth;
            cardParams.gravity = Gravity.CENTER_HORIZONTAL;

            LinearLayout centeredGroup = new LinearLayout(activity);
            centeredGroup.setOrientation(LinearLayout.VERTICAL);
            centeredGroup.setGravity(Gravity.CENTER);
            centeredGroup.setClipChildren(false);
            // A height of 0 with weight 1 makes this group take all the page height left over
            // after the header. Its centre gravity then keeps the card centred in that space.
            page.addView(centeredGroup, new LinearLayout.LayoutParams(-1, 0, 1.0F));
            centeredGroup.addView(card, cardParams);

            card.addView(IptvUtils.createTextView(activity, "Unlock Nova TV", 22, Palette.textPrimary, true));
            TextView intro = IptvUtils.createTextView(activity, "Enter your license code, or start a free 1-day trial without one. Your activation also enables app updates.",
                13, Palette.textSecondary, false);
            intro.setLineSpacing(IptvUtils.dpToPx(activity, 3.0F), 1.0F);
            LinearLayout.LayoutParams introParams = new LinearLayout.LayoutParams(-1, -2);
            introParams.topMargin = IptvUtils.dpToPx(activity, 6.0F);
            card.addView(intro, introParams);

            TextView inputLabel = IptvUtils.createTextView(activity, "LICENSE CODE", 12, Palette.textSecondary, true);
            LinearLayout.LayoutParams inputLabelParams = new LinearLayout.LayoutParams(-1, -2);
            inputLabelParams.topMargin = IptvUtils.dpToPx(activity, 14.0F);
            card.addView(inputLabel, inputLabelParams);

            // Input row; compact layouts move the buttons to a separate row below the code box.
            LinearLayout inputRow = new LinearLayout(activity);
            inputRow.setOrientation(LinearLayout.HORIZONTAL);
            inputRow.setGravity(Gravity.CENTER_VERTICAL);
            inputRow.setClipChildren(false);
            this.licenseInput = IptvUtils.createFormField(528385, activity, "XXXX-XXXX-XXXX");
            this.licenseInput.addTextChangedListener(new LicenseTextWatcher(this.licenseInput));
            // The field takes all row width not used by the buttons, and is taller on compact
            // screens (48 dp against 42 dp).
            inputRow.addView(this.licenseInput, new LinearLayout.LayoutParams(0, IptvUtils.dpToPx(activity, compact ? 48.0F : 42.0F), 1.0F));

            // On wide screens the buttons share the row with the field. Compact screens get a
            // separate row, which is added to the card below the field row.
            LinearLayout actionRow = inputRow;
            if (compact) {
                actionRow = new LinearLayout(activity);
                actionRow.setOrientation(LinearLayout.HORIZONTAL);
                actionRow.setClipChildren(false);
            }
            TextView cancelOrClear = this.createButton("\u2715", false);
            cancelOrClear.setContentDescription("Clear license code");
            cancelOrClear.setTextSize(16.0F);
            // On compact screens the clear and paste buttons each take weight 1 and split their
            // row evenly. Wide screens give them fixed sizes of 46 dp and 76 dp.
            LinearLayout.LayoutParams clearParams = compact
                ? new LinearLayout.LayoutParams(0, IptvUtils.dpToPx(activity, 44.0F), 1.0F)
                : new LinearLayout.LayoutParams(IptvUtils.dpToPx(activity, 46.0F), IptvUtils.dpToPx(activity, 42.0F));
            // Compact puts the 8 dp gap after the clear button, before paste. Wide puts it before
            // the clear button, separating it from the field.
            if (compact) {
                cancelOrClear.setText("\u2715  CLEAR");
                clearParams.setMarginEnd(IptvUtils.dpToPx(activity, 8.0F));
            } else {
                clearParams.setMarginStart(IptvUtils.dpToPx(activity, 8.0F));
            }
            actionRow.addView(cancelOrClear, clearParams);
            cancelOrClear.setOnClickListener(new InputClickListener(this, 0));

            TextView pasteOrBackspace = this.createButton("PASTE", false);
            pasteOrBackspace.setContentDescription("Paste license code");
            LinearLayout.LayoutParams pasteParams = compact
                ? new LinearLayout.LayoutParams(0, IptvUtils.dpToPx(activity, 44.0F), 1.0F)
                : new LinearLayout.LayoutParams(IptvUtils.dpToPx(activity, 76.0F), IptvUtils.dpToPx(activity, 42.0F));
            if (!compact) {
                pasteParams.setMarginStart(IptvUtils.dpToPx(activity, 8.0F));
            }
            actionRow.addView(pasteOrBackspace, pasteParams);
            pasteOrBackspace.setOnClickListener(new InputClickListener(this, 1));

            LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(-1, -2);
            inputParams.topMargin = IptvUtils.dpToPx(activity, 5.0F);
            // The field row goes in before the compact action row, so on small screens the buttons
            // sit under the code box.
            card.addView(inputRow, inputParams);
            if (compact) {
                LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
                actionParams.topMargin = IptvUtils.dpToPx(activity, 8.0F);
                card.addView(actionRow, actionParams);
            }

            // Primary (filled) activation button.
            View primary = this.createButton("ACTIVATE LICENSE", true);
            LinearLayout.LayoutParams primaryParams = new LinearLayout.LayoutParams(-1, IptvUtils.dpToPx(activity, 44.0F));
            primaryParams.topMargin = IptvUtils.dpToPx(activity, 12.0F);
            card.addView(primary, primaryParams);
            // The activate and trial buttons share the same listener type and onActivated
            // callback; the last argument (0 here, 1 for trial) tells them apart.
            primary.setOnClickListener(new SubmitClickListener(this, onActivated, 0));

            // OR divider
            LinearLayout divider = new LinearLayout(activity);
            divider.setGravity(Gravity.CENTER_VERTICAL);
            int dividerColor = Color.rgb(53, 70, 87);
            View leftLine = new View(activity);
            leftLine.setBackgroundColor(dividerColor);
            divider.addView(leftLine, new LinearLayout.LayoutParams(0, IptvUtils.dpToPx(activity, 1.0F), 1.0F));
            TextView orLabel = IptvUtils.createTextView(activity, "OR", 12, Palette.textSecondary, true);
            LinearLayout.LayoutParams orParams = new LinearLayout.LayoutParams(-2, -2);
            orParams.setMarginStart(IptvUtils.dpToPx(activity, 12.0F));
            orParams.setMarginEnd(IptvUtils.dpToPx(activity, 12.0F));
            divider.addView(orLabel, orParams);
            View rightLine = new View(activity);
            rightLine.setBackgroundColor(dividerColor);
            divider.addView(rightLine, new LinearLayout.LayoutParams(0, IptvUtils.dpToPx(activity, 1.0F), 1.0F));
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, -2);
            dividerParams.topMargin = IptvUtils.dpToPx(activity, 12.0F);
            card.addView(divider, dividerParams);

            View trial = this.createButton("START FREE 1-DAY TRIAL", false);
            LinearLayout.LayoutParams trialParams = new LinearLayout.LayoutParams(-1, IptvUtils.dpToPx(activity, 44.0F));
            trialParams.topMargin = IptvUtils.dpToPx(activity, 12.0F);
            card.addView(trial, trialParams);
            trial.setOnClickListener(new SubmitClickListener(this, onActivated, 1));

            this.progressBar = new ProgressBar(activity);
            this.progressBar.setIndeterminate(true);
            this.progressBar.setVisibility(View.GONE);
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(IptvUtils.dpToPx(activity, 26.0F), IptvUtils.dpToPx(activity, 26.0F));
            progressParams.gravity = Gravity.CENTER_HORIZONTAL;
            progressParams.topMargin = IptvUtils.dpToPx(activity, 10.0F);
            card.addView(this.progressBar, progressParams);

            // A null status shows as empty text rather than failing.
            this.statusView = IptvUtils.createTextView(activity, status != null ? status : "", 13, Palette.textSecondary, false);
            this.statusView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
            statusParams.topMargin = IptvUtils.dpToPx(activity, 9.0F);
            card.addView(this.statusView, statusParams);

            LinearLayout footer = new LinearLayout(activity);
            footer.setGravity(Gravity.CENTER_VERTICAL);
            footer.setClipChildren(false);
            TextView help = IptvUtils.createTextView(activity, "No code? Ask your Nova TV provider for one. Press BACK to exit.",
                12, Palette.textSecondary, false);
            footer.addView(help, new LinearLayout.LayoutParams(0, -2, 1.0F));
            TextView exit = this.createButton("EXIT", false);
            exit.setTextSize(13.0F);
            LinearLayout.LayoutParams exitParams = new LinearLayout.LayoutParams(IptvUtils.dpToPx(activity, 86.0F), IptvUtils.dpToPx(activity, 36.0F));
            exitParams.setMarginStart(IptvUtils.dpToPx(activity, 12.0F));
            footer.addView(exit, exitParams);
            exit.setOnClickListener(new InputClickListener(this, 2));
            LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(-1, -2);
            footerParams.topMargin = IptvUtils.dpToPx(activity, 12.0F);
            card.addView(footer, footerParams);

            // The refresher is built from the activate, trial and clear buttons and stored in a
            // field, so requestActivation and updateCooldown reuse this same instance.
            ActionTask refreshState = new ActionTask(this, primary, trial, cancelOrClear, 4);
            // Every edit of the code field runs the refresher again, so button state tracks the
            // field's text.
            this.licenseInput.addTextChangedListener(new FieldWatcher(refreshState, 1));
            this.refresher = refreshState;
            // The refresher runs once now so the buttons start in a state that matches the field
            // before the page appears.
            this.refresher.run();

            // The built page replaces the activity's whole content view.
            activity.setContentView(page);
            // Focus the activate button when a valid code is already entered, else the trial button.
            View initialFocus = IptvUtils.isCompleteCode(this.licenseInput.getText()) ? primary : trial;
            // Posting runs the deferred action after setContentView returns and the page has been
            // attached.
            initialFocus.post(new DeferredAction(initialFocus, 9));
        }
    }

    /**
     * Shows a progress message, sets requesting, shows the spinner and runs the refresher so the
     * buttons reflect the request. It then queues a BackgroundTask on the shared worker executor.
     * Trials go to /v1/trial with a null code; activations go to /v1/activate with the given code.
     * The callback carries onActivated back to this screen.
     */
    public final void requestActivation(String code, boolean trial, Runnable onActivated) {
        if (this.statusView == null) return;
        this.statusView.setText(trial ? "Starting your free trial…" : "Contacting the license server…");
        this.statusView.setTextColor(Palette.textSecondary);
        this.requesting = true;
        if (this.progressBar != null) this.progressBar.setVisibility(View.VISIBLE);
        this.refresher.run();
        MultiRoleAdapter callback = new MultiRoleAdapter(this, onActivated, 6);
        Context context = this.activity;
        if (trial) {
            Context applicationContext = context.getApplicationContext();
            // The task holds the activity only weakly, so a queued request does not keep a
            // destroyed activity reachable. It also gets the application context for work that
            // outlives the screen.
            WeakReference reference = new WeakReference<>(context);
            BackgroundTask request = new BackgroundTask(applicationContext, null, "/v1/trial", reference, callback, 0);
            LicenseInfo.workerExecutor.execute(request);
        } else {
            Context applicationContext = context.getApplicationContext();
            WeakReference reference = new WeakReference<>(context);
            BackgroundTask request = new BackgroundTask(applicationContext, code, "/v1/activate", reference, callback, 0);
            LicenseInfo.workerExecutor.execute(request);
        }
    }

    /**
     * Shows the remaining cooldown and reposts itself every second through cooldownTick until
     * cooldownUntil passes. At that point it clears the deadline, says a retry is allowed, runs
     * the refresher once more and stops reposting. With no deadline set, the remaining time is
     * negative, so it goes straight to the retry message.
     */
    public final void updateCooldown() {
        if (this.statusView == null) return;
        long remainingMs = this.cooldownUntil - System.currentTimeMillis();
        if (remainingMs <= 0L) {
            this.cooldownUntil = 0L;
            this.statusView.setText("You can try again now.");
            this.statusView.setTextColor(Palette.textSecondary);
            this.refresher.run();
            return;
        }
        // Rounds up to whole seconds so it never shows 0s while time remains: 1500 ms gives 2,
        // 1000 ms gives 1, and 1 ms gives 1.
        long seconds = (remainingMs + 999L) / 1000L;
        this.statusView.setText("Too many attempts. Try again in " + seconds + "s.");
        this.refresher.run();
        // Removing the pending tick first keeps at most one tick queued, even if this method is
        // called again while one is waiting.
        this.statusView.removeCallbacks(this.cooldownTick);
        this.statusView.postDelayed(this.cooldownTick, 1000L);
    }
}
