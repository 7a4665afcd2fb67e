/*
 * Drives the app under Robolectric as a device would. launch resolves the launcher activity,
 * grants the manifest's permissions and sets up media fakes. settle then keeps draining the
 * intents the app started, feeding them into a stack of ActivityControllers and a map of started
 * services while it idles the main looper. The activity stack, the started-service map and the
 * outgoing-intent list are shared state that startActivity, finishActivities and the deliver
 * methods keep in step. step acts on the top activity or the shown dialog and always ends with
 * settle, and print reads that same screen for its texts and a screenshot.
 */
package com.mivorio.dev430593.app476307;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays Android's part for the app under Robolectric. It starts the activity of the manifest's
 * launcher intent, starts the activities and services that the app asks for (Robolectric only
 * records them; bound services are real through robolectric.bindRealServices), lets the main
 * looper and the services' threads run, and gives the media player and MediaMetadataRetriever what
 * a device would: each audio file's real length and tags. The stand-in podcast host serves the
 * remote files on this machine.
 *
 * As the start command it runs the steps of the system property "steps", one a line: a visible text
 * to click, id:NAME to click a view by its id name, long:TEXT to long-press, menu:TITLE to choose an
 * item of the open context menu or of the options menu, back. After the start and after each step it
 * prints the texts that the screen shows and saves a screenshot under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	/**
	 * Host files are served under HOST_URL by their path relative to this directory, so
	 * stubs/host/a/b.mp3 is reached as HOST_URL + "a/b.mp3"; giveMediaFiles and mediaInfo both
	 * rely on that mapping.
	 */
	static final File HOST_FILES = new File("stubs/host");
	/**
	 * Asset audio is keyed by its absolute path under this directory, which is what fileOf returns
	 * for a descriptor into the resource package.
	 */
	static final File ASSETS = new File("src/main/assets");
	private static final String HOST_URL = "http://localhost:" + PodcastHost.PORT + "/";

	/**
	 * The back stack, bottom first; top() reads the last controller, so the list must not be empty
	 * once launch has run.
	 */
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	/**
	 * One instance per service component, so every later start of that component reaches the same
	 * object, as Android keeps one.
	 */
	private final Map<ComponentName, Service> startedServices = new HashMap<>();
	/**
	 * Intents with no component or another package's component; print empties it after listing, so
	 * each step shows only what that step sent.
	 */
	private final List<Intent> otherIntents = new ArrayList<>();
	/**
	 * How many toasts texts() has already reported, compared with Robolectric's running count.
	 */
	private int toastsShown;
	/**
	 * Shared by all services and incremented before each delivery, so start ids run 1, 2, 3 across
	 * components.
	 */
	private int startId;

	@Test
	public void start() throws Exception {
		// Step 0 is the launch itself; blank lines are skipped without using a number, so "A\n\nB"
		// gives screens 00, 01 and 02.
		launch();
		int step = 0;
		print("start", step);
		String steps = System.getProperty("steps", "");
		for (String line : steps.split("\n")) {
			if (!line.trim().isEmpty()) {
				step(line.trim());
				print(line.trim(), ++step);
			}
		}
	}

	/** Starts the app as a device would from its launcher icon. */
	public AppHost launch() throws IOException {
		// Set before anything binds, so bindService creates real instances whose records
		// serviceFor and boundService read later.
		System.setProperty("robolectric.bindRealServices", "true");
		PodcastHost.start(HOST_FILES);
		Application app = RuntimeEnvironment.getApplication();
		grantPermissions(app);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Media fakes go in before the first activity, whose creation may already open audio.
		giveMediaFiles();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// The first activity matching MAIN and LAUNCHER in the app's own package is used; if there
		// is none, get(0) throws.
		ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
		launcher.setClassName(app, info.activityInfo.name);
		startActivity(launcher);
		// Lets whatever the first activity started be delivered before launch returns.
		settle();
		return this;
	}

	/**
	 * The screens and services that a test started stay registered with the local broadcast
	 * manager, which outlives the test: a new manager keeps them from the next test's broadcasts.
	 */
	static void forgetLocalReceivers() throws ReflectiveOperationException {
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// With the static instance cleared, the next getInstance call builds a fresh manager with
		// no receivers.
		instance.set(null, null);
	}

	/** Runs one step of the start command's kinds. */
	public AppHost step(String step) {
		// A shown dialog takes back first, as on a device; only without one does the top activity
		// handle it.
		if (step.equals("back")) {
			Dialog dialog = shownDialog();
			if (dialog != null) {
				dialog.cancel();
			} else {
				top().onBackPressed();
			}
		} else if (step.startsWith("id:")) {
			click(findById(step.substring(3)));
		} else if (step.startsWith("long:")) {
			View view = findByText(step.substring(5));
			// Climbs to the nearest long-clickable ancestor; if there is none, the outermost view
			// gets the long press.
			while (!view.isLongClickable() && view.getParent() instanceof View) {
				view = (View) view.getParent();
			}
			view.performLongClick();
		} else if (step.startsWith("menu:")) {
			chooseMenuItem(step.substring(5));
		} else {
			click(findByText(step));
		}
		// Every step ends with settle, so new screens, services and toasts are in place before the
		// next step or print.
		settle();
		return this;
	}

	/** The activity on top. */
	public Activity top() {
		return activities.get(activities.size() - 1).get();
	}

	/** Intents the app sent outside itself (share, settings screens), oldest first. */
	public List<Intent> otherIntents() {
		return otherIntents;
	}

	/** Lets the app run for a while: the main looper, the started services and their threads. */
	public AppHost settle() {
		// Quiet time is measured from the last round that found work; each round with work moves
		// it forward.
		long quietSince = System.currentTimeMillis();
		long end = quietSince + 15000;
		while (System.currentTimeMillis() < end) {
			// A single | on booleans runs all three deliveries every round, where || would skip
			// the later ones once one had found work.
			boolean busy = deliverStartedServices() | deliverStartedActivities() | finishActivities();
			// Pending posts count as work even though the idleFor below runs them now, so the
			// quiet period starts only after a truly idle round.
			busy |= !shadowOf(Looper.getMainLooper()).isIdle();
			// idleFor advances the looper clock by 50 ms and runs what falls due, so delayed posts
			// eventually run; the real sleep lets the services' own threads progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (busy) {
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince > 400) {
				break;
			}
			sleep(20);
		}
		return this;
	}

	/** Waits until the condition holds, letting the app run, for at most 15 seconds. */
	public boolean waitFor(java.util.function.BooleanSupplier condition) {
		// Unlike settle, it returns as soon as the condition holds, and it reports false instead
		// of throwing when the 15 seconds pass.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			deliverStartedServices();
			deliverStartedActivities();
			finishActivities();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(20);
		}
		return true;
	}

	/** The texts that the screen shows: the activity's, an open dialog's and new toasts. */
	public List<String> texts() {
		List<String> texts = new ArrayList<>();
		// Activity texts come first, then the dialog's, each in depth-first view order.
		collectTexts(top().getWindow().getDecorView(), texts);
		Dialog dialog = shownDialog();
		if (dialog != null) {
			collectTexts(dialog.getWindow().getDecorView(), texts);
		}
		// Only the latest toast is reported, and only once: if two toasts appeared since the last
		// call, the earlier one is not listed.
		int shown = ShadowToast.shownToastCount();
		if (shown > toastsShown) {
			texts.add("toast: " + ShadowToast.getTextOfLatestToast());
			toastsShown = shown;
		}
		return texts;
	}

	private void print(String step, int number) throws IOException {
		System.out.println("== " + step + " -> " + top().getClass().getSimpleName());
		for (String text : texts()) {
			System.out.println("   " + text);
		}
		for (Intent intent : otherIntents) {
			System.out.println("   sent: " + intent);
		}
		otherIntents.clear();
		// The step number is padded to two digits, so step 3 is saved as target/screens/03.png.
		File file = new File("target/screens/" + String.format("%02d", number) + ".png");
		file.getParentFile().mkdirs();
		View decor = top().getWindow().getDecorView();
		// The decor view must already be laid out, since createBitmap rejects a zero width or
		// height.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		Dialog dialog = shownDialog();
		if (dialog != null) {
			View dialogView = dialog.getWindow().getDecorView();
			// Centres the dialog over the activity: with a 480×800 decor and a 400×300 dialog, the
			// canvas moves by (40, 250) before the dialog is drawn.
			canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   screenshot: " + file);
	}

	private static void collectTexts(View view, List<String> texts) {
		// A view that is not VISIBLE hides its whole subtree; visible parents still have their
		// children tested one by one.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty TextViews add nothing, so blank labels don't clutter the listing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}

	private Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the most recently created dialog counts, and only while it is showing; once it is
		// dismissed, lookups fall back to the activity.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private View root() {
		Dialog dialog = shownDialog();
		// A shown dialog hides the activity from lookups, so findByText and findById then search
		// only the dialog.
		return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
	}

	public View findByText(String text) {
		// The first depth-first match whose whole text equals the argument wins; partial matches
		// don't count.
		View view = findByText(root(), text);
		if (view == null) {
			throw new IllegalArgumentException("No visible text \"" + text + "\" in " + texts());
		}
		return view;
	}

	private static View findByText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findByText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public View findById(String name) {
		Application app = RuntimeEnvironment.getApplication();
		// getIdentifier gives 0 for an unknown name, which raises the same exception as a view
		// that isn't on screen.
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		View view = id != 0 ? root().findViewById(id) : null;
		if (view == null) {
			throw new IllegalArgumentException("No view with id " + name);
		}
		return view;
	}

	/** Clicks a view as a finger would: the nearest clickable view, or the list row it stands in. */
	private static void click(View view) {
		View row = view;
		// Climbs until the parent is a list or not a view; the row is then the list's direct
		// child, or the outermost view when there is no list.
		while (row.getParent() instanceof View && !(row.getParent() instanceof AbsListView)) {
			row = (View) row.getParent();
		}
		if (row.getParent() instanceof AbsListView) {
			AbsListView list = (AbsListView) row.getParent();
			int position = list.getPositionForView(row);
			// A tap anywhere inside a row becomes the list's item click for that row's position,
			// rather than a click on the inner view.
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
			return;
		}
		// Outside lists, the nearest clickable ancestor gets the click, or the outermost view if
		// none is clickable.
		while (!view.isClickable() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	private void chooseMenuItem(String title) {
		// While a dialog is showing, the menu is taken to be that dialog and the item is clicked
		// by its text.
		if (shownDialog() != null) {
			click(findByText(title));
			return;
		}
		// The options menu is the toolbar with id toolbar on the top activity; the first item
		// whose title equals the text and that is visible and enabled is performed.
		Toolbar toolbar = (Toolbar) top().findViewById(R.id.toolbar);
		Menu menu = toolbar.getMenu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.contentEquals(item.getTitle()) && item.isVisible() && item.isEnabled()) {
				menu.performIdentifierAction(item.getItemId(), 0);
				return;
			}
		}
		throw new IllegalArgumentException("No menu item \"" + title + "\"");
	}

	private void startActivity(Intent intent) {
		Class<? extends Activity> activityClass;
		try {
			activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// Clear-top example: with stack [A, B, C] and a clear-top intent for A, C and then B are
		// destroyed, and A receives the new intent and resumes instead of a second A being
		// created.
		boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
		for (int i = activities.size() - 1; clearTop && i >= 0; i--) {
			if (activities.get(i).get().getClass() == activityClass) {
				while (activities.size() > i + 1) {
					destroy(activities.remove(activities.size() - 1));
				}
				activities.get(i).newIntent(intent).resume();
				return;
			}
		}
		// The old top pauses before the new activity is set up and stops after it, the order
		// Android uses when one screen covers another.
		if (!activities.isEmpty()) {
			activities.get(activities.size() - 1).pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
		if (!activities.isEmpty()) {
			activities.get(activities.size() - 1).stop();
		}
		activities.add(controller);
	}

	private static void destroy(ActivityController<? extends Activity> controller) {
		controller.pause().stop().destroy();
	}

	private boolean deliverStartedActivities() {
		boolean delivered = false;
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Drains everything started since the last call; intents for the app's own package become
		// activities, and the rest are only recorded.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			delivered = true;
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
				startActivity(intent);
			} else {
				otherIntents.add(intent);
			}
		}
		return delivered;
	}

	private boolean finishActivities() {
		boolean finished = false;
		// Pops finishing activities from the top while more than one remains, restarting and
		// resuming the one below each time; the bottom activity stays even if it is finishing.
		while (activities.size() > 1 && top().isFinishing()) {
			destroy(activities.remove(activities.size() - 1));
			activities.get(activities.size() - 1).restart().resume();
			finished = true;
		}
		return finished;
	}

	/** Delivers each started intent to its service, creating the service first where needed. */
	private boolean deliverStartedServices() {
		boolean delivered = false;
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Each started intent goes to the single instance for its component, with the next id from
		// the shared counter.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			delivered = true;
			Service service = serviceFor(intent);
			service.onStartCommand(intent, 0, ++startId);
		}
		return delivered;
	}

	@SuppressWarnings("unchecked")
	private Service serviceFor(Intent intent) {
		ComponentName component = intent.getComponent();
		// Lookup order: this host's started instance, then one that bindService created, and only
		// then a new instance built and created here.
		Service service = startedServices.get(component);
		if (service == null) {
			service = boundService(component);
		}
		if (service == null) {
			try {
				service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			// Registering the new instance as a bound-service record makes a later bindService
			// reuse it rather than create a second one.
			shareWithBinders(component, service);
		}
		// Only on the component's first start. By now the component has a record, from bindService
		// or from shareWithBinders, so the lookup below finds one.
		if (!startedServices.containsKey(component)) {
			// A started service outlives its bindings, as on a device: its record keeps a connection.
			((Set<ServiceConnection>) readField(boundServiceRecords().get(component), "connections")).add(STARTED);
		}
		startedServices.put(component, service);
		return service;
	}

	/** Stands for the start of a started service among its connections. */
	private static final ServiceConnection STARTED = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/** The instance that Robolectric's real bound services created for the component, if any. */
	private static Service boundService(ComponentName component) {
		Object record = boundServiceRecords().get(component);
		// Null when nothing has bound this component, which tells serviceFor to build the service
		// itself.
		return record != null ? (Service) readField(record, "service") : null;
	}

	/** Lets a later bindService reach the started instance, as on a device. */
	private static void shareWithBinders(ComponentName component, Service service) {
		try {
			// Robolectric's record class and its fields are reached by name, and any reflective
			// failure surfaces as IllegalStateException.
			Class<?> recordClass = Class.forName("org.robolectric.shadows.RealBoundServices$ServiceRecord");
			Constructor<?> constructor = recordClass.getDeclaredConstructor(ComponentName.class);
			constructor.setAccessible(true);
			Object record = constructor.newInstance(component);
			Field field = recordClass.getDeclaredField("service");
			field.setAccessible(true);
			field.set(record, service);
			boundServiceRecords().put(component, record);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<ComponentName, Object> boundServiceRecords() {
		ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		// This is Robolectric's own map, so entries added here are seen by its bindService and
		// unbindService.
		return (Map<ComponentName, Object>) readField(readField(instrumentation, "realBoundServices"), "records");
	}

	private static Object readField(Object owner, String name) {
		try {
			// getDeclaredField looks only at the runtime class, so a field declared in a
			// superclass is not found and ends in IllegalStateException.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void grantPermissions(Application app) {
		try {
			// Every permission the manifest requests is granted up front, so permission checks
			// pass without prompts; a manifest with no requests grants nothing.
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null) {
				shadowOf(app).grantPermissions(info.requestedPermissions);
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A device decodes the audio files: here each file's real length goes to the media player and
	 * its ID3 tags to MediaMetadataRetriever, for the files of the assets and of the podcast host.
	 * A file descriptor stands for the file it was opened on.
	 */
	private static void giveMediaFiles() throws IOException {
		// fileOf turns a descriptor back into a path key, and mediaInfo looks lengths up by key,
		// so both must produce the keys built below.
		DataSource.setFileDescriptorTransform(AppHost::fileOf);
		ShadowMediaPlayer.setMediaInfoProvider(AppHost::mediaInfo);
		for (File root : new File[] {ASSETS, HOST_FILES}) {
			if (!root.isDirectory()) {
				continue;
			}
			Files.walk(root.toPath()).filter(path -> path.toString().endsWith(".mp3")).forEach(path -> {
				// Keys match what the app opens: an asset's absolute path, as fileOf produces, or
				// the host URL, so stubs/host/a/b.mp3 becomes HOST_URL + "a/b.mp3".
				String key = root == ASSETS ? path.toAbsolutePath().toString() : HOST_URL + root.toPath().relativize(path);
				giveTags(DataSource.toDataSource(key), path.toFile());
			});
		}
	}

	private static String fileOf(FileDescriptor fd, long offset) {
		try {
			// The descriptor number comes from FileDescriptor's private field and is resolved
			// through /proc/self/fd, which Linux provides; elsewhere the IOException leads to the
			// fd@offset fallback.
			int number = (Integer) readField(fd, "fd");
			String path = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number)).toString();
			// A descriptor into the .ap_ resource package at an asset's data offset stands for
			// that asset's file under ASSETS.
			String asset = path.endsWith(".ap_") ? assetAt(path, offset) : null;
			// Other files keep their path, with "@offset" appended when the data starts inside the
			// file; mediaInfo strips that suffix again.
			return asset != null ? new File(ASSETS, asset).getAbsolutePath() : offset == 0 ? path : path + "@" + offset;
		} catch (IOException e) {
			return fd + "@" + offset;
		}
	}

	/** The asset stored at offset in the resource package (a zip file), or null. */
	private static String assetAt(String apk, long offset) throws IOException {
		ByteBuffer zip = ByteBuffer.wrap(Files.readAllBytes(Paths.get(apk))).order(ByteOrder.LITTLE_ENDIAN);
		// The ZIP end-of-central-directory record is 22 bytes without a comment; scanning
		// backwards from there skips over any archive comment.
		int end = zip.limit() - 22;
		while (zip.getInt(end) != 0x06054b50) {
			end--;
		}
		// In that record, offset 16 holds the central directory's start and offset 10 its total
		// entry count, read as unsigned.
		int entry = zip.getInt(end + 16);
		for (int i = zip.getShort(end + 10) & 0xffff; i > 0; i--) {
			int nameLength = zip.getShort(entry + 28) & 0xffff;
			int local = zip.getInt(entry + 42);
			// Data starts after the 30-byte local header, its own name and its own extra field,
			// which can differ from the central entry's. A local header at 1000 with a 20-byte
			// name and 4-byte extra puts the data at 1054.
			long data = local + 30 + (zip.getShort(local + 26) & 0xffff) + (zip.getShort(local + 28) & 0xffff);
			String name = new String(zip.array(), entry + 46, nameLength, StandardCharsets.UTF_8);
			// An exact offset match identifies the asset; dropping "assets/" makes the name
			// relative to ASSETS.
			if (data == offset && name.startsWith("assets/")) {
				return name.substring("assets/".length());
			}
			// The next central entry follows the fixed 46 bytes plus this entry's name, extra and
			// comment lengths.
			entry += 46 + nameLength + (zip.getShort(entry + 30) & 0xffff) + (zip.getShort(entry + 32) & 0xffff);
		}
		return null;
	}

	/** Gives MediaMetadataRetriever the ID3 tags of the MP3 file opened as the data source. */
	static void giveTags(DataSource key, File file) {
		try {
			// The ID3v2 tag is preferred when a file has both kinds, and a file with neither gets
			// no metadata.
			ID3v1 tag = id3(new Mp3File(file));
			if (tag != null) {
				ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_TITLE, tag.getTitle());
				ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, tag.getArtist());
				ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, tag.getAlbum());
				ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, tag.getYear());
			}
		} catch (Exception e) {
			// Not an MP3 a device could read either: it has no tags.
		}
	}

	private static ID3v1 id3(Mp3File mp3) {
		// In mp3agic, ID3v2 extends ID3v1, so either tag is returned through the same type.
		return mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null;
	}

	/** The file's real length; a live stream plays on, so it gets an hour. */
	private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		String key = (String) readField(source, "dataSource");
		// Host URLs map back to files under HOST_FILES, and other keys are paths with any trailing
		// "@offset" removed, so "/x/a.mp3@512" reads /x/a.mp3.
		File file = key.startsWith(HOST_URL) ? new File(HOST_FILES, key.substring(HOST_URL.length())) : new File(key.replaceAll("@\\d+$", ""));
		try {
			// The length in milliseconds is cast to int; anything that can't be read as an MP3
			// falls to the one-hour case.
			return new ShadowMediaPlayer.MediaInfo((int) new Mp3File(file).getLengthInMilliseconds(), 100);
		} catch (Exception e) {
			return new ShadowMediaPlayer.MediaInfo(3600 * 1000, 100);
		}
	}

	/**
	 * Android prepares a managed dialog each time it is shown, Robolectric's ShadowActivity only when
	 * it creates it: this shadow prepares a shown dialog again. Registered in robolectric.properties.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {

		@RealObject
		private Activity activity;

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// Only a dialog created earlier is prepared here. On the first show getDialogById
			// returns null, and super creates and prepares it once.
			Dialog dialog = getDialogById(id);
			if (dialog != null) {
				// onPrepareDialog is protected, so it is called reflectively on the real activity
				// with its exact parameter types.
				ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
						ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
						ClassParameter.from(Bundle.class, args));
			}
			return super.showDialog(id, args);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can see it; the wait just ends early.
			Thread.currentThread().interrupt();
		}
	}
}
