package com.landevia.lumadock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  private final ExecutorService io = Executors.newFixedThreadPool(4);
  private final ExecutorService progressIo = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  private ApiClient api;
  private ImageLoader images;
  private ArtAssets artwork;
  private View screenRoot;
  private String sourceId = "", profileId = "", screen = "home", query = "";
  private JSONObject user, detailItem, playingStream, playingItem;
  private TvGuideView guideView;
  private GuidePlayback guidePlayback;
  private SportsGuideView sportsView;
  private ContentRefreshDialog contentRefresh;
  private HiddenContentManagement hiddenManagement;
  private NativeSettings nativeSettings;
  private AlertDialog detailDialog, loginProviderDialog;
  private PlaybackController playback;
  private volatile int generation = 0;
  private volatile boolean destroyed = false;
  private boolean foreground = false;
  private String detailSource = "", playingSource = "";
  private EditText loginUsername, loginPassword;
  private String returnScreen = "browse", pairToken = "";
  private final Runnable pairPoll = this::pollPair;

  @Override protected void onStart() { super.onStart(); foreground = true; applyImmersiveMode();
    if (screen.equals("settings") && nativeSettings == null) showSettings();
    if (screen.equals("sports")) showSports();
    if (screen.equals("guide") && guideView == null) showGuide();
    if (screen.equals("hidden") && hiddenManagement == null) showHidden();
    // The player is rebuilt on restart only when a stream is remembered and no controller exists.
    if (screen.equals("player") && playingStream != null && playback == null) try { showPlayer(); } catch (Exception e) { showError(null, e); }
    if (screen.equals("pair") && !pairToken.isEmpty())
      main.postDelayed(pairPoll, 1_000L);
  }
  private void applyImmersiveMode() {
    // Landscape hides the system bars; portrait keeps them and lets content fit inside them.
    boolean full = getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;
    Window window=getWindow();
    if (Build.VERSION.SDK_INT >= 30) {
      View decor=window.getDecorView(); window.setDecorFitsSystemWindows(!full);
      WindowInsetsController controller=decor.getWindowInsetsController();
      if (controller!=null) {
        if (full) { controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); controller.hide(WindowInsets.Type.systemBars()); }
        else controller.show(WindowInsets.Type.systemBars());
      }
    } else { //noinspection deprecation
      window.getDecorView().setSystemUiVisibility(full ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_LAYOUT_STABLE); }
  }
  @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus) applyImmersiveMode(); }
  @Override public void onConfigurationChanged(Configuration config) { super.onConfigurationChanged(config); applyImmersiveMode();
    // Player, fullscreen guide and opening screens handle size changes themselves, so they are not
    // rebuilt.
    if (destroyed||screen.equals("player")||screen.equals("guide-player")||screen.equals("opening")) return;
    // The open detail item and typed login text are captured before the screen is rebuilt, because
    // rebuilding replaces those views.
    String current=screen; JSONObject openDetail=detailDialog==null?null:detailItem; String openSource=detailSource;
    String username=loginUsername==null?"":loginUsername.getText().toString(); String password=loginPassword==null?"":loginPassword.getText().toString();
    switch(current){case "browse" -> showBrowse(); case "search" -> showSearch(); case "continue" -> showSaved(true); case "favourites" -> showSaved(false); case "sports" -> showSports();
      // A running guide preview is moved into the rebuilt guide, so playback survives the
      // rotation.
      case "hidden" -> showHidden(); case "guide" -> { if (guidePlayback!=null&&guidePlayback.controller!=null&&playingStream!=null) adoptIntoGuide(guidePlayback.controller,guidePlayback.channel,playingStream,playingSource); else showGuide(); } case "account" -> showAccount();
      case "profiles" -> showProfiles(); case "settings" -> showSettings(); case "pair" -> showPairing(true); case "login" -> { showLogin(); if(loginUsername!=null) loginUsername.setText(username); if(loginPassword!=null) loginPassword.setText(password);} case "loading" -> loadSession(); default -> { if(user!=null) showHome(); else showLogin(); }}
    if(openDetail!=null&&user!=null&&!openSource.isEmpty()) openDetails(openDetail, openSource);
  }
  /**
   * Everything is released before super.onDestroy, and the detail dialog's dismiss listener is
   * cleared first so that dismissing it cannot start more work on a destroyed activity.
   */
  @Override protected void onDestroy() { destroyed = true; main.removeCallbacksAndMessages(null); closeGuidePlayback(); releaseHiddenManagement(); if (guideView != null) { guideView.release(); guideView=null; } if(contentRefresh!=null){contentRefresh.release();contentRefresh=null;} if(loginProviderDialog!=null){loginProviderDialog.dismiss();loginProviderDialog=null;} if(nativeSettings!=null){nativeSettings.release();nativeSettings=null;} if(sportsView!=null){sportsView.release();sportsView=null;} if (detailDialog != null) { detailDialog.setOnDismissListener(null); detailDialog.dismiss(); detailDialog=null; } if (playback != null) { playback.release(); playback = null; } images.close(); artwork.close(); io.shutdownNow(); progressIo.shutdown(); super.onDestroy(); }

  interface Work { JSONObject run() throws Exception; }
  interface Done { void accept(JSONObject value) throws Exception; }

  private static final class LoginForm {
    ApiClient client; int generation; boolean submitting, loadingProviders; TextView hint, feedback; EditText username, password; Button signIn, pair, provider, refresh;}

  // Live channel preview inside the guide; every callback is ignored once the guide, session or selection changes.
  private final class GuidePlayback {
    final TvGuideView view; final View root; final String scope, from, profile, account; final int token, width, orientation;
    final ApiClient parent; final ApiClient client; final String bearer; final GuidePreviewState state;
    PlaybackController controller; JSONObject channel; View returnFocus; boolean closed, expandWhenReady;
    final Runnable check = this::checkAccess;
    GuidePlayback(TvGuideView view, View root, String scope, int token, ApiClient api, String id, String profile, String accountId) {
      this.view=view; this.root=root; this.scope=scope; this.token=token; parent=api; from=id; this.profile=profile; account=accountId; bearer=api.bearer;
      client=new ApiClient(api.origin, bearer); state=new GuidePreviewState(scope); width=getResources().getConfiguration().screenWidthDp;
      orientation=getResources().getConfiguration().orientation;
    }
    /**
     * Gate for every async callback: the preview stays live only while the activity is started,
     * this object is still the current guide playback and view, the generation token, client,
     * bearer, source, profile and signed-in account are unchanged, and the screen is the guide or
     * its fullscreen player.
     */
    boolean active() { return !closed && !destroyed && foreground && guidePlayback==this && guideView==view && generation==token && MainActivity.this.api==parent && Objects.equals(MainActivity.this.api.bearer, bearer) && sourceId.equals(from)
      && profileId.equals(profile) && user!=null && account.equals(user.optString("id")) && (screen.equals("guide")||screen.equals("guide-player")); }
    /**
     * A request is honoured only while the preview is active and its revision is still the latest
     * one issued by the preview state, so replies to an earlier selection are dropped.
     */
    boolean current(long request) { return active() && state.current(scope, request); }
    void cancelRequests(boolean closeStreams) {
      // Snapshots queued and running calls before cancelling, since cancelling changes the
      // dispatcher's lists while they are being read.
      List<Call> calls=new ArrayList<>(client.http.dispatcher().queuedCalls()); calls.addAll(client.http.dispatcher().runningCalls());
      // Cancellation and connection eviction run through GuideNetworkWork rather than inline on
      // the caller's thread; evicting the pool also closes open stream connections.
      GuideNetworkWork.execute(() -> { for (Call call : calls) call.cancel(); if (closeStreams) client.http.connectionPool().evictAll(); });
    }
    void select(JSONObject selected, boolean expand) {
      if (!active() || !screen.equals("guide")) return;
      GuidePreviewState.Decision decision=state.select(scope, selected.optString("id"));
      if (decision.action==GuidePreviewState.Action.EXPAND) { expand(); return; }
      if (decision.action!=GuidePreviewState.Action.START) return;
      long request=decision.revision;
      // The channel is deep-copied through its JSON text and stripped of schedule fields, so later
      // changes to the guide's own object cannot alter the item being played.
      try { channel=new JSONObject(selected.toString()); channel.remove("programmes"); channel.remove("now"); channel.remove("next");
        channel.put("kind","live"); channel.put("seriesId","");channel.put("sourceId",from); } catch (JSONException e) { failure(request,"This channel could not be opened."); return; }
      // Any earlier controller, pending access check and in-flight request are torn down before
      // the new request, so two previews never run at once.
      expandWhenReady=expand; main.removeCallbacks(check); releaseController(); cancelRequests(false); view.previewLoading(channel);
      JSONObject previewItem=channel;
      // The revision is checked again on the worker thread, because a newer selection may arrive
      // before this task starts.
      io.execute(() -> { if (!current(request)) return; try { JSONObject stream=client.get("/api/play?sourceId="+ApiClient.query(from)+"&profileId="+ApiClient.query(profile)+"&itemId="+
          ApiClient.query(previewItem.optString("id"))+"&kind=live&seriesId="); main.post(() -> { if (current(request)) { try {
          if (!stream.optBoolean("live")) throw new IllegalStateException("This source did not return a live channel.");
          // ready() may refuse the revision even after current() passed, for example when the
          // preview state has moved on; in that case nothing is wired up and no controller is
          // built.
          if (!state.ready(request)) return; playingItem=previewItem; playingSource=from; playingStream=stream; returnScreen="guide"; rememberMetadata(previewItem,from);
          controller=new PlaybackController(MainActivity.this, stream, 0, images, listener(request)); playback=controller; controller.preview(true); view.previewReady(controller.view());
          getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); controller.start(); scheduleCheck(); if (expandWhenReady) expand(); } catch (Exception e) {
          failure(request,"Preview could not start. Retry or choose another channel.");}}}); } catch (Exception e) { main.post(() -> { if (current(request)) { failure(request,
          "Preview unavailable. Retry or choose another channel."); if (e instanceof ApiClient.ApiException api && api.status==401) showError(view.status, e); } }); }});
    }
    PlaybackController.Listener listener(long request) { return new PlaybackController.Listener() {
      @Override public void progress(long position,long duration){}
      @Override public void state(boolean playing,boolean buffering){ if (current(request)) view.previewState(playing, buffering); }
      @Override public void error(String message){ failure(request,message); }
      @Override public void back(){ collapse(); } @Override public void guide(){ collapse(); }
      @Override public void channel(int step){ change(step); }};}
    void adopt(JSONObject selected, JSONObject stream, PlaybackController handoff) {
      // A handed-off controller that cannot be taken over is released here, because this method
      // owns it from the moment it is called.
      if (!active()) { handoff.release(); return; } GuidePreviewState.Decision decision=state.select(scope, selected.optString("id"));
      if (decision.action!=GuidePreviewState.Action.START || !state.ready(decision.revision)) { handoff.release(); return; }
      // The listener is rebound to the new revision, so callbacks from the handed-off controller
      // pass the same current() checks as a freshly started preview.
      channel=selected; controller=handoff; playback=handoff; playingItem=selected; playingStream=stream; playingSource=from; returnScreen="guide"; handoff.listener(listener(decision.revision));
      handoff.preview(true); view.previewLoading(selected); view.previewReady(handoff.view()); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); scheduleCheck(); view.focusSelection();
    }
    void retry() { if (active() && channel!=null) select(channel,false); }
    /**
     * The focused view is saved before the guide is paused and the player moved to fill the
     * window, so collapse can restore focus.
     */
    void expand() { if (!active()||controller==null||!state.expand()) return; returnFocus=root.findFocus(); view.pauseForFullscreen(); detach(controller.view()); screen="guide-player"; controller.preview(false); setContentView(controller.view()); applyImmersiveMode(); }
    void collapse() {
      if (!active()||controller==null||!state.collapse()) return;
      // If the width or orientation changed while fullscreen, the stored root no longer fits, so
      // the controller is handed to a rebuilt guide instead of being re-attached.
      if (width!=getResources().getConfiguration().screenWidthDp||orientation!=getResources().getConfiguration().orientation) { adoptIntoGuide(controller,channel,playingStream,from); return; }
      detach(controller.view()); screen="guide"; controller.preview(true); setContentView(root); screenRoot=root; applyImmersiveMode(); view.previewReady(controller.view()); view.resumeFromFullscreen();
      // Falls back to the guide selection when the saved view has left the window.
      if (returnFocus!=null && returnFocus.isAttachedToWindow()) returnFocus.requestFocus(); else view.focusSelection();
    }
    void change(int step) { if (active() && channel!=null) { JSONObject next=view.adjacentChannel(channel.optString("id"),step);
      if (next==null){Toast.makeText(MainActivity.this,"Choose another channel in the guide.",Toast.LENGTH_SHORT).show(); return;}
      // Collapsing can cause the guide playback to be replaced, so after it the step is sent to
      // whichever guide playback is now current, keeping fullscreen if it was fullscreen before.
      boolean expand=state.mode()==GuidePreviewState.Mode.FULLSCREEN; if(expand) collapse(); if(guidePlayback!=this) { if(guidePlayback!=null) guidePlayback.select(next,expand); } else select(next,expand);} }
    void info() { if (active() && controller!=null) controller.showPlaybackInfo(); }
    void failure(long request,String message) {
      // Failure first leaves fullscreen; if that replaced the guide playback, the message is
      // passed on under the new object's own revision.
      if (!current(request)) return; if (state.mode()==GuidePreviewState.Mode.FULLSCREEN) collapse();
      if (guidePlayback!=this) { if(guidePlayback!=null) guidePlayback.failure(guidePlayback.state.revision(),message); return; }
      // fail() refuses stale or repeated failures, so the controller is released and the error
      // shown at most once per request.
      if (!state.fail(request)) return; main.removeCallbacks(check); releaseController(); view.previewError(ApiClient.safeMessage(message)); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
    /**
     * The shared playback field is cleared only if it still points at this controller, so a newer
     * controller held there is left alone.
     */
    void releaseController() { PlaybackController old=controller; controller=null; if(old!=null) { if(playback==old) playback=null; detach(old.view()); old.release(); } playingStream=null; }
    void stop() { if(!active()) return; if(state.mode()==GuidePreviewState.Mode.FULLSCREEN) collapse();
      if(guidePlayback!=this) { if(guidePlayback!=null) guidePlayback.stop(); return; }
      state.stop(); channel=null; main.removeCallbacks(check); cancelRequests(false); releaseController(); view.previewCleared();
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
    /**
     * The access check repeats every 60 seconds only while media is loaded; each success schedules
     * the next one.
     */
    void scheduleCheck() { main.removeCallbacks(check); if(active()&&state.hasMedia()) main.postDelayed(check,60_000L); }
    void checkAccess() { if(!active()||!state.hasMedia()) return; long request=state.revision();
      // A one-hour-page guide request is used as a light probe: any failure ends the preview, and
      // a 401 is also shown as a session error.
      io.execute(() -> { if(!current(request)) return; try { client.get("/api/guide?sourceId="+ApiClient.query(from)+"&profileId="+ApiClient.query(profile)+"&hours=2&pageSize=1&page=1"); main.post(() -> { if(current(request)) scheduleCheck(); }); }
        catch(Exception e){ main.post(() -> { if(current(request)) { failure(request,"Preview access could not be checked. Retry to reconnect.");
          if(e instanceof ApiClient.ApiException api&&api.status==401) showError(view.status,e); }});}});
    }
    /**
     * Idempotent. Unlike stop, it also evicts pooled connections and does not require active(), so
     * it still runs after the session or screen has changed.
     */
    void close() { if(closed) return; closed=true; state.close(); main.removeCallbacks(check); cancelRequests(true); releaseController(); if(screen.equals("guide-player")) screen="guide"; getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
  }

}
