/*
 * Shows a dialog that starts a server-side content refresh for one source and profile, then polls
 * that job until it reaches a final status. request does the network calls on the io executor and
 * posts each result to the main handler, where render updates the views and schedules the next
 * poll, or failed shows an error state. The volatile closed flag, set on dismissal or release, and
 * the owner's Current check keep late callbacks from touching the views. The first accepted
 * response fixes jobId, and every later response must carry the same id.
 */
package com.landevia.lumadock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;

final class ContentRefreshDialog {
  /**
   * Owner-supplied check that the screen holding this dialog is still usable; active() consults it
   * before any work or view update.
   */
  interface Current { boolean valid(); }
  private final Activity activity; private final ApiClient api; private final ExecutorService io; private final Handler main;
  private final String sourceId, profileId; private final Current current; private final Runnable updated;
  /**
   * jobId stays empty until render accepts one; failedPolls counts consecutive failed polls and
   * each successful render resets it; changed turns true once a job ends ready or partial; closed
   * is volatile because the io thread reads it.
   */
  private String jobId = ""; private int failedPolls; private boolean changed; private volatile boolean closed;
  private TextView heading, summary, stages, errors; private ProgressBar progress; private AlertDialog dialog;
  /**
   * Kept as one Runnable instance so that removeCallbacks can cancel a pending delayed poll.
   */
  private final Runnable poll = () -> request(false);

  ContentRefreshDialog(Activity activity, ApiClient api, ExecutorService io, Handler main,
      String sourceId, String profileId, String sourceLabel, Current current, Runnable updated) {
    this.activity = activity; this.api = api; this.io = io; this.main = main; this.sourceId = sourceId;
    this.profileId = profileId; this.current = current; this.updated = updated;
    LinearLayout layout = Ui.column(activity); Ui.pad(layout, 22);
    heading = Ui.text(activity, "Connecting…", 22, Ui.TEXT, true); Ui.add(layout, heading, 14);
    Ui.add(layout, Ui.text(activity, sourceLabel, 14, Ui.CYAN, true), 14);
    progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100); progress.setIndeterminate(true); Ui.add(layout, progress, 16);
    summary = Ui.text(activity, "Checking content update support…", 15, Ui.TEXT, false); Ui.add(layout, summary, 14);
    stages = Ui.text(activity, "", 14, Ui.MUTED, false); stages.setLineSpacing(Ui.dp(activity, 8), 1); Ui.add(layout, stages, 14);
    errors = Ui.text(activity, "", 13, Ui.AMBER, false); errors.setVisibility(View.GONE); Ui.add(layout, errors, 14);
    Ui.add(layout, Ui.text(activity, "You can close this window while the update continues. Your favourites, hidden choices and watch history stay saved.", 12, Ui.MUTED, false), 10);
    dialog = new AlertDialog.Builder(activity).setTitle("Update content").setView(Ui.scroll(activity, layout))
        .setNegativeButton("Close", (d, which) -> {}).create();
    // Dismissal stops polling, and runs updated only if a job finished with content changes and
    // the owner is still valid.
    dialog.setOnDismissListener(d -> { closed = true; main.removeCallbacks(poll); if (changed && current.valid()) updated.run(); });
    dialog.show();
    // Width is 660dp or the screen width minus 32dp, whichever is smaller: a 400dp screen gives
    // 368dp.
    if (dialog.getWindow() != null) dialog.getWindow().setLayout(
        Ui.dp(activity, Math.min(660, activity.getResources().getConfiguration().screenWidthDp - 32)), ViewGroup.LayoutParams.WRAP_CONTENT);
    request(true);
  }

  private boolean active() { return !closed && current.valid(); }
  /**
   * With start true it checks the panel's capabilities and then creates a job; with start false it
   * fetches the status of the job already held in jobId.
   */
  private void request(boolean start) {
    if (!active()) return;
    io.execute(() -> {
      try {
        // Checked again on the io thread, because the dialog may have closed while this task
        // waited in the executor queue.
        if (!active()) return;
        final org.json.JSONObject body;
        if (start) {
          org.json.JSONObject health = api.get("/health");
          org.json.JSONObject capabilities = health.optJSONObject("capabilities");
          // Supported when the health reply advertises refreshContent at top level or inside
          // capabilities, or when its version is recent enough.
          if (!ContentRefreshPolicy.supported(health.optString("version"), health.optBoolean("refreshContent")
              || capabilities != null && capabilities.optBoolean("refreshContent"))) {
            main.post(() -> { if (active()) {
              progress.setIndeterminate(false); heading.setText("Panel update needed");
              summary.setText("Update your LumaDock panel to use content updates, then try again.");
            }});
            return;
          }
          body = api.post("/api/content-refresh", ApiClient.json("sourceId", sourceId, "profileId", profileId));
        } else body = api.get("/api/content-refresh/" + jobId);
        // render throws on any response it rejects, and that exception becomes the failed state
        // here.
        main.post(() -> { if (active()) try { render(body); } catch (Exception e) {
          failed("The content update returned an invalid result. Please try again."); } });
      } catch (Exception e) {
        main.post(() -> { if (!active()) return;
          // Only polls retry: failures one to three each wait 3 seconds and poll again, while the
          // fourth in a row, or any failure of the start request, shows the failed state.
          if (!start && ++failedPolls <= 3) { summary.setText("Connection interrupted. Checking the update again…"); main.postDelayed(poll, 3000); }
          else failed(ApiClient.safeMessage(e.getMessage())); });
      }
    });
  }

  private void render(org.json.JSONObject job) throws Exception {
    // The reply must echo this dialog's source and profile and carry a well-formed job id.
    if (!sourceId.equals(job.optString("sourceId")) || !profileId.equals(job.optString("profileId"))
        || !ContentRefreshPolicy.jobId(job.optString("jobId"))) throw new IllegalArgumentException();
    // Once a job id is held, a response for any other job is rejected.
    if (!jobId.isEmpty() && !jobId.equals(job.optString("jobId"))) throw new IllegalArgumentException();
    jobId = job.getString("jobId"); failedPolls = 0;
    String status = job.optString("status"); boolean done = ContentRefreshPolicy.terminal(status);
    // Accepted statuses are queued, running, ready, partial and failed.
    if (!done && !status.equals("queued") && !status.equals("running")) throw new IllegalArgumentException();
    progress.setIndeterminate(status.equals("queued"));
    // Clamped to 0–100, so 130 shows as 100 and -5 as 0.
    progress.setProgress(Math.max(0, Math.min(100, job.optInt("progress"))));
    heading.setText(status.equals("ready") ? "Content is up to date" : status.equals("partial") ? "Some content updated"
        : status.equals("failed") ? "Content update could not finish" : status.equals("queued") ? "Waiting to update…"
        : "Updating " + ContentRefreshPolicy.stage(job.optString("stage")));
    // Missing counts read as zero, and negative values are clamped to zero.
    org.json.JSONObject counts = job.optJSONObject("counts"); if (counts == null) counts = new org.json.JSONObject();
    summary.setText(String.format(Locale.getDefault(), "%,d channels  ·  %,d movies  ·  %,d TV series\n%,d guide programmes across %,d channels",
        Math.max(0, counts.optLong("live")), Math.max(0, counts.optLong("movies")), Math.max(0, counts.optLong("series")),
        Math.max(0, counts.optLong("epg")), Math.max(0, counts.optLong("epgChannels"))));
    org.json.JSONObject acceptedStages = job.optJSONObject("stages"); StringBuilder sb = new StringBuilder();
    // All four stages are listed in a fixed order; a stage the job omits is passed as "pending",
    // which outcome shows as "Waiting".
    for (String name : new String[]{"live", "movies", "series", "epg"}) {
      org.json.JSONObject stage = acceptedStages == null ? null : acceptedStages.optJSONObject(name);
      if (sb.length() > 0) sb.append("\n");
      sb.append(ContentRefreshPolicy.stage(name)).append("  ·  ")
          .append(ContentRefreshPolicy.outcome(stage == null ? "pending" : stage.optString("status")));
    }
    stages.setText(sb);
    org.json.JSONArray reported = job.optJSONArray("errors"); sb = new StringBuilder();
    // Shows at most the first four errors and skips entries that are not objects.
    if (reported != null) for (int i = 0; i < Math.min(4, reported.length()); i++) {
      org.json.JSONObject issue = reported.optJSONObject(i); if (issue == null) continue;
      if (sb.length() > 0) sb.append("\n");
      sb.append(ContentRefreshPolicy.stage(issue.optString("stage"))).append(": ")
          .append(ApiClient.safeMessage(issue.optString("message", "Please try again later.")));
    }
    errors.setText(sb); errors.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);
    // A final status ends polling and sets changed unless the job failed; otherwise the next poll
    // runs 1.5 seconds later.
    if (done) { changed = !status.equals("failed"); dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText("Done"); }
    else main.postDelayed(poll, 1500);
  }

  /**
   * Nothing here schedules another poll, so the dialog stays in this state until closed.
   */
  private void failed(String message) {
    progress.setIndeterminate(false); heading.setText("Unable to check the update"); summary.setText(message);
    errors.setText("Close this window and press Update content to try again."); errors.setVisibility(View.VISIBLE);
  }

  /**
   * For the owner's teardown: the dismiss listener is cleared before dismissing, so updated does
   * not run from here.
   */
  void release() {
    closed = true; main.removeCallbacks(poll);
    if (dialog != null) { dialog.setOnDismissListener(null); dialog.dismiss(); dialog = null; }
  }
}
