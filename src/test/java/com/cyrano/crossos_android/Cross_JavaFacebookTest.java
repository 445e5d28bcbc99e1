/*
 * Tests Cross_JavaFacebook with the request runner's canned replies: put stores a JSON reply for a
 * graph path, and events sent to the named native entry are compared as deep-string text. A global
 * https handler serves registered picture bytes, fails every other url as an unknown host and
 * records each url it opens. heard waits for n events past those already checked and moves the
 * seen cursor, so each test reads its events in order.
 */
package com.cyrano.crossos_android;

import static com.cyrano.crossos_android.Cross_JavaFacebook.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.Activity;
import com.facebook.android.AsyncFacebookRunner;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class Cross_JavaFacebookTest
{
	/**
	 * G is the base that every picture url is expected to start with.
	 */
	private static final String N = "Cross_iFacebook_EventPacker_Native", G = "https://graph.facebook.com/";
	private static final List<String> OPENED = new CopyOnWriteArrayList<>();
	private static final Map<String, byte[]> PICS = new ConcurrentHashMap<>();

	static
	{
		try
		{
			// The JVM accepts a stream handler factory only once, so a second install throws an
			// Error, which is ignored; returning null for other protocols keeps their default
			// handlers.
			URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler()
			{
				@Override
				protected URLConnection openConnection(URL u) throws IOException
				{
					String s = u.toString();
					OPENED.add(s);
					// The first entry whose key is a prefix of the url wins; ConcurrentHashMap has
					// no defined order, so with overlapping keys the choice would be
					// unpredictable.
					for (Map.Entry<String, byte[]> e : PICS.entrySet())
						if (s.startsWith(e.getKey()))
							return new URLConnection(u)
							{
								@Override public void connect() {}
								@Override public InputStream getInputStream() { return new ByteArrayInputStream(e.getValue()); }
							};
					// Any url not registered fails like a host lookup, which the tests below
					// expect to be reported as an exception event.
					throw new UnknownHostException(u.getHost());
				}
			});
		}
		catch (Error alreadySet) {}
	}

	private Activity a;
	private Cross_JavaFacebook fb;
	/**
	 * The number of events already checked; heard returns only the ones after it.
	 */
	private int seen;

	@Before
	public void setUp()
	{
		NativeEngine.reset();
		OPENED.clear();
		a = Robolectric.buildActivity(Activity.class).setup().get();
		fb = new Cross_JavaFacebook(a, "app");
	}

	private static String ev(Object... e) { return Arrays.deepToString(e); }

	/**
	 * Single quotes become double quotes so that JSON can be written inline.
	 */
	private static void put(String path, String json) { AsyncFacebookRunner.put(path, json.replace('\'', '"')); }

	private List<String> heard(int n) throws InterruptedException
	{
		NativeEngine.await(N, seen + n, 10000);
		// The extra 200 ms lets any unexpected later event arrive, so the comparison of the list
		// catches it.
		Thread.sleep(200);
		List<NativeEngine.Call> c = NativeEngine.calls(N);
		List<String> out = new ArrayList<>();
		for (NativeEngine.Call x : c.subList(seen, c.size())) out.add(Arrays.deepToString(x.args));
		seen = c.size();
		return out;
	}

	private void one(Object... e) throws InterruptedException { assertEquals(asList(ev(e)), heard(1)); }

	private void signIn() throws InterruptedException
	{
		assertTrue(fb.RequestLogIn(a));
		// A successful login sends the login code with 0 and null.
		one(kCrs_iFacebook_LogIn, 0, null);
	}

	@Test
	public void logInAndOut() throws Exception
	{
		// Logging out while signed out returns false and sends nothing.
		assertFalse(fb.RequestLogOut(a));
		signIn();
		assertFalse(fb.RequestLogIn(a));
		assertTrue(fb.RequestLogOut(a));
		one(kCrs_iFacebook_LogOut, 0, null);
		assertFalse(fb.RequestLogOut(a));
		// A reply of "false" to the logout listener gives an error tagged with the logout code,
		// followed by a logout event.
		fb.new LogoutRequestListener().onComplete("false", null);
		assertEquals(asList(ev(kCrs_iFacebook_Error, kCrs_iFacebook_LogOut, null), ev(kCrs_iFacebook_LogOut, 0, null)), heard(2));
	}

	@Test
	public void postsWhenSignedInAndTheirErrors() throws Exception
	{
		signIn();
		put("42", "{}");
		// Both a null id and id 42, which has a canned reply, post to the wall and the gallery
		// without error.
		for (String id : new String[] {null, "42"})
		{
			fb.RequestPostWall(id, "hi");
			one(kCrs_iFacebook_WallPost, 0, null);
			fb.RequestPostPhoto(id, "cap", new byte[] {1});
			one(kCrs_iFacebook_GalleryPost, 0, null);
		}
		// An id with no canned reply gives an error holding the runner's message, which names the
		// path with /feed or /photos, and its type.
		fb.RequestPostWall("nobody", "hi");
		one(kCrs_iFacebook_Error, kCrs_iFacebook_WallPost, new String[] {"Unsupported post request: nobody/feed", "GraphMethodException"});
		fb.RequestPostPhoto("nobody", "cap", new byte[] {1});
		one(kCrs_iFacebook_Error, kCrs_iFacebook_GalleryPost, new String[] {"Unsupported post request: nobody/photos", "GraphMethodException"});
	}

	@Test
	public void postsHeldUntilSignInLatestOfEachKind() throws Exception
	{
		// Requests made before sign-in are held, and the later wall and photo requests replace the
		// earlier ones, so each kind succeeds once after login; the held "nobody" posts would have
		// failed.
		fb.RequestPostWall("nobody", "a");
		fb.RequestPostPhoto("nobody", "a", new byte[] {1});
		// The pause gives any request sent too early time to show up before the empty check.
		Thread.sleep(250);
		fb.RequestPostWall(null, "b");
		fb.RequestPostPhoto(null, "b", new byte[] {2});
		assertEquals(asList(), heard(0));
		assertTrue(fb.RequestLogIn(a));
		List<String> got = heard(3);
		// Sorted because the login and the two replayed posts may arrive in any order.
		Collections.sort(got);
		assertEquals(asList(ev(kCrs_iFacebook_LogIn, 0, null), ev(kCrs_iFacebook_WallPost, 0, null), ev(kCrs_iFacebook_GalleryPost, 0, null)), got);
	}

	@Test
	public void cancelledLoginDropsEveryHeldRequest() throws Exception
	{
		fb.RequestPostWall(null, "a");
		fb.RequestPostPhoto(null, "a", new byte[] {1});
		fb.RequestProfile(null, kCrs_iFBProfile_Basic);
		fb.RequestFriends(null);
		fb.RequestProfilePic(null, kCrs_iFBPic_Square);
		// Cancelling the login dialog drops all five held requests, so the later sign-in sends
		// only its own login event.
		fb.new LoginDialogListener().onCancel();
		Thread.sleep(250);
		signIn();
		Thread.sleep(300);
		assertEquals(asList(), heard(0));
	}

	@Test
	public void profile() throws Exception
	{
		signIn();
		// Basic gives id and name; extended gives eight fields in the listed order, with the
		// location taken from its name.
		put("501", "{'id':'501','name':'Ann','gender':'female','locale':'fr_FR','birthday':'01/02/1990','email':'a@b.c','location':{'id':'7','name':'Paris'},'picture':'http://p'}");
		put("502", "{'id':'502'}");
		fb.RequestProfile("501", kCrs_iFBProfile_Basic);
		one(kCrs_iFacebook_Profile, 0, new String[] {"501", "Ann"});
		fb.RequestProfile("501", kCrs_iFBProfile_Extended);
		one(kCrs_iFacebook_Profile, 1, new String[] {"501", "Ann", "female", "fr_FR", "01/02/1990", "a@b.c", "Paris", "http://p"});
		fb.RequestProfile("nobody", kCrs_iFBProfile_Basic);
		one(kCrs_iFacebook_Error, kCrs_iFacebook_Profile, new String[] {"Unknown path: nobody", "GraphMethodException"});
		// A reply with no name gives an exception error instead of a profile.
		fb.RequestProfile("502", kCrs_iFBProfile_Basic);
		one(kCrs_iFacebook_Error, kCrs_iFacebook_Exception, null);
	}

	@Test
	public void friends() throws Exception
	{
		signIn();
		put("600/friends", "{'data':[{'id':'1','name':'A'},{'id':'2','name':'B'}]}");
		put("601/friends", "{'data':[]}");
		fb.RequestFriends("600");
		// Friends are flattened into id, name pairs; an empty list gives an empty array.
		one(kCrs_iFacebook_Friends, 0, new String[] {"1", "A", "2", "B"});
		fb.RequestFriends("601");
		one(kCrs_iFacebook_Friends, 0, new String[0]);
		fb.RequestFriends("nobody");
		one(kCrs_iFacebook_Error, kCrs_iFacebook_Friends, new String[] {"Unknown path: nobody/friends", "GraphMethodException"});
	}

	@Test
	public void profilePic() throws Exception
	{
		signIn();
		// The key is the url prefix expected for user 42 at the large size; the served bytes are a
		// real image asset, so decoding succeeds.
		PICS.put(G + "42/picture?type=large&access_token=app-", a.getAssets().open("background.png").readAllBytes());
		fb.RequestProfilePic("42", kCrs_iFBPic_Large);
		// Exactly one new event, the picture, whose third argument is the image bytes; its first
		// eight bytes are compared with the image header.
		assertEquals(1, heard(1).size());
		Object[] got = NativeEngine.calls(N).get(1).args;
		assertEquals(asList(kCrs_iFacebook_ProfilePic, kCrs_iFBPic_Large), asList(got[0], got[1]));
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, Arrays.copyOf((byte[]) got[2], 8));
		// Each size gives a type in the url, and the unknown size 99 falls back to square; with a
		// null id the url uses me, which has no canned bytes, so every fetch fails as an
		// exception.
		int[] sizes = {kCrs_iFBPic_Square, kCrs_iFBPic_Small, kCrs_iFBPic_Normal, kCrs_iFBPic_Large, 99};
		String[] types = {"square", "small", "normal", "large", "square"};
		for (int i = 0; i < sizes.length; i++)
		{
			fb.RequestProfilePic(null, sizes[i]);
			one(kCrs_iFacebook_Error, kCrs_iFacebook_Exception, null);
			// OPENED entry 0 is the user-42 fetch, so the loop's i-th request is at i + 1.
			assertTrue(OPENED.toString(), OPENED.get(i + 1).startsWith(G + "me/picture?type=" + types[i] + "&access_token=app-"));
		}
		assertTrue(OPENED.get(0), OPENED.get(0).startsWith(G + "42/picture?type=large&access_token=app-"));
		// Once invalid image data is refused, an error JSON body can't decode, which gives an
		// exception error.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		PICS.put(G + "43/picture", "{\"error\":{}}".getBytes());
		fb.RequestProfilePic("43", kCrs_iFBPic_Large);
		one(kCrs_iFacebook_Error, kCrs_iFacebook_Exception, null);
	}
}
