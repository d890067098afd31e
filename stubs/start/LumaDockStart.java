// The start command's launcher: stands in for a device that opens LumaDock TV. It starts the panel
// stand-in, launches MainActivity under Robolectric against it (through the tests' PanelTestCase),
// signs in with the stand-in's account, prints each screen's texts and saves a PNG of each under
// target/.
package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import com.landevia.lumadock.PanelTestCase;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LumaDockStart extends PanelTestCase {
  @Test public void start() {
    launch();
    awaitText("Provider: Northwind TV ▾");
    show("login");
    click("Provider: Northwind TV ▾");
    click("LumaDock TV account");
    type("LumaDock TV username", "ada");
    type("Account password", "harbour-42");
    click("Sign in");
    awaitText("Find your next watch");
    await("the home shelves", () -> find("Loading") == null);
    show("home");
  }

  private void show(String name) {
    View root = activity.getWindow().getDecorView();
    System.out.println("== " + name + " screen\n" + screenText());
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (java.io.IOException error) {
      throw new IllegalStateException(error);
    }
    System.out.println("(saved target/" + name + ".png)");
  }
}
