package stub.host;

// Stand-in for the phone (host): the runner behind ./start. Launches the app on the host and
// reads commands on standard input, one a line, printing the screen after each:
//   tap ID|TEXT [N]  tap a view by id name or shown text; N: row N of that list (adapter
//                    position, 0 first), else the N-th such view (0 first)
//   hold ID|TEXT     long-press
//   type ID[#N] TEXT set a field's text; #N: the N-th field with that id (0 first)
//   back             the back key           wait MS        let MS milliseconds pass
//   launch           the app's icon: back from the home screen, else the launcher afresh
//   pull ID          drag a list down from its top and let go (refresh)
//   touch ID P       press and let go at P percent of a view's height
//   scroll ID N      the list shows row N (adapter position; past the end, its last row)
//   pick N           answer the open contact picker with contact row N (0 first)
//   open N           open notification N    ring NUMBER    the phone rings
//   screen           also write target/screen-K.png        quit
// Not a test (its name does not end in Test): ./start runs it through JUnitCore.

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import com.evmelin.lcgg.MyLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
	private int shots;

	@Test
	public void run() throws Exception {
		// The native graphics library sets itself up on first use; done here on the main thread,
		// so the app's image threads do not race to do it on their small stacks.
		File warm = File.createTempFile("warm", ".png");
		try (OutputStream o = new FileOutputStream(warm)) {
			Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		BitmapFactory.decodeFile(warm.getPath());
		warm.delete();
		Host h = Host.launch();
		splash(h);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			out.println("> " + line);
			String[] w = line.split("\\s+", 2);
			String arg = w.length > 1 ? w[1] : "";
			try {
				switch (w[0]) {
					case "quit":
						h.stop();
						return;
					case "tap":
						String[] a = arg.split("\\s+");
						if (a.length > 1 && a[a.length - 1].matches("\\d+")) {
							h.tap(arg.substring(0, arg.lastIndexOf(' ')).trim(), Integer.parseInt(a[a.length - 1]));
						} else {
							h.tap(arg);
						}
						break;
					case "hold":
						h.hold(arg);
						break;
					case "type":
						String[] t = arg.split("\\s+", 2);
						String[] f = t[0].split("#", 2);
						h.type(f[0], f.length > 1 ? Integer.parseInt(f[1]) : 0, t.length > 1 ? t[1] : "");
						break;
					case "launch":
						h.icon();
						if (h.activity() instanceof MyLauncherActivity) {
							splash(h);
							continue;
						}
						break;
					case "pull":
						h.pull(arg);
						break;
					case "touch":
						String[] p = arg.split("\\s+");
						h.touch(p[0], Integer.parseInt(p[1]));
						break;
					case "scroll":
						String[] r = arg.split("\\s+");
						h.scroll(r[0], Integer.parseInt(r[1]));
						break;
					case "back":
						h.back();
						break;
					case "wait":
						h.waitMs(Long.parseLong(arg));
						break;
					case "pick":
						h.pick(Integer.parseInt(arg));
						break;
					case "open":
						h.open(Integer.parseInt(arg));
						break;
					case "ring":
						h.ring(arg);
						break;
					case "screen":
						out.println("(picture: " + png(h) + ")");
						break;
					default:
						out.println("? commands: tap ID|TEXT [N], hold ID, type ID[#N] TEXT, back, wait MS, launch, pull ID, touch ID P, scroll ID N, pick N, open N, ring NUMBER, screen, quit");
						continue;
				}
			} catch (Exception e) {
				out.println("? " + e);
				e.printStackTrace();
			}
			out.print(h.screenText());
		}
		h.stop();
	}

	private void splash(Host h) {
		out.print(h.screenText());
		out.println("> wait 1000   (the splash holds for a second)");
		h.waitMs(1000);
		out.print(h.screenText());
	}

	private String png(Host h) throws Exception {
		if (h.activity() == null) {
			return "none, the app is closed";
		}
		View d = h.activity().getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, d.getWidth()), Math.max(1, d.getHeight()), Bitmap.Config.ARGB_8888);
		d.draw(new Canvas(b));
		File f = new File("target/screen-" + (++shots) + ".png");
		f.getParentFile().mkdirs();
		try (OutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		return f.getPath();
	}
}
