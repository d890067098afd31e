// The start command's launcher: stands in for a device that opens LumaDock TV. It starts the panel
// stand-in, launches MainActivity under Robolectric against it, signs in with the stand-in's
// account, prints each screen's texts and saves a PNG of each under target/.
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.landevia.lumadock.MainActivity;
import keystore.AndroidKeyStoreStandIn;
import panel.PanelServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LumaDockStart {
  private Activity activity;

  @Test public void start() throws Exception {
    AndroidKeyStoreStandIn.install();
    PanelServer.start();
    RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit()
        .putString("panel", PanelServer.ORIGIN).commit();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    await(() -> find("Northwind TV") != null || find("Choose provider") != null);
    show("login");
    click("▾");
    click("LumaDock TV account");
    type("LumaDock TV username", "ada");
    type("Account password", "harbour-42");
    click("Sign in");
    await(() -> find("Find your next watch") != null);
    await(() -> find("Loading") == null);
    show("home");
  }

  private void show(String name) throws Exception {
    View root = activity.getWindow().getDecorView();
    System.out.println("== " + name + " screen");
    List<TextView> texts = new ArrayList<>();
    collect(root, texts);
    for (TextView text : texts) if (text.getText().length() > 0) System.out.println(text.getText());
    root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
    root.layout(0, 0, root.getWidth(), root.getHeight());
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("(saved target/" + name + ".png)");
  }

  private void await(BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
    }
    throw new IllegalStateException("The screen did not appear in time.");
  }

  private List<View> roots() {
    List<View> roots = new ArrayList<>();
    roots.add(activity.getWindow().getDecorView());
    for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
    return roots;
  }

  private TextView find(String text) {
    List<TextView> found = new ArrayList<>();
    for (View root : roots()) collect(root, found);
    TextView match = null;
    for (TextView view : found) if (view.getText().toString().equals(text)) match = view;
    if (match == null) for (TextView view : found) if (view.getText().toString().contains(text)) match = view;
    return match;
  }

  private static void collect(View view, List<TextView> found) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) found.add((TextView) view);
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
  }

  private void click(String text) throws InterruptedException {
    await(() -> find(text) != null);
    View view = find(text);
    while (!(view.getParent() instanceof AdapterView) && !view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
    if (view.getParent() instanceof AdapterView) {
      AdapterView<?> list = (AdapterView<?>) view.getParent();
      list.performItemClick(view, list.getPositionForView(view), 0);
    } else view.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void type(String hint, String value) {
    List<TextView> found = new ArrayList<>();
    for (View root : roots()) collect(root, found);
    for (TextView view : found) if (view instanceof EditText && hint.equals(String.valueOf(view.getHint()))) view.setText(value);
  }
}
