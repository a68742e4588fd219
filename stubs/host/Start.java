// Stand-in for the Android host: starts the stub servers, launches the launcher Activity under
// Robolectric and prints the texts of each screen that opens. Run: mvn -q -B test -Dtest=Start
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalretra.geolocation.template.v1_1.drone_zones.MapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		stubserver.StubServers.start();
		Activity screen = Robolectric.buildActivity(MapActivity.class).setup().get();
		while(screen != null) {
			for(int i = 0; i < 30; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("== " + screen.getClass().getSimpleName());
			print_texts(screen.getWindow().getDecorView());
			Intent next = shadowOf(screen).getNextStartedActivity();
			// Android starts a requested Activity by itself; here only one Intent that this screen
			// started is opened, and only after the idle rounds above.
			screen = next == null ? null : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}

	private static void print_texts(View view) {
		if(view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			CharSequence text = ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : ((TextView) view).getHint();
			if(text != null && text.length() > 0) {
				System.out.println(text);
			}
		}
		if(view instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print_texts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
