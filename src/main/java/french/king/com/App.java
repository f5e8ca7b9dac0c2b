/*
 * Application subclass that records the screen size at startup. It fills the shared static
 * letterList with 26 LetterEntry objects, pairing A to Z with bracketed text, and publishes itself
 * through App.instance and ContextHolder. It then stops startup unless the package name matches.
 */
package french.king.com;

import android.app.Application;
import android.util.DisplayMetrics;

import com.baidu.appx.download.ContextHolder;

import french.king.com.model.LetterEntry;

import java.util.ArrayList;

public class App extends Application {
	
	/**
	 * Raw list filled in alphabetical order in onCreate, so index 0 holds "A" and index 25 holds
	 * "Z".
	 */
	public static ArrayList letterList = new ArrayList();
	public static boolean ready = false;
	public static String language = "";
	public static int screenWidth,screenHeight;
	public static App instance = null;
	
	
	// 创建应用时初始化数据
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		letterList.add(new LetterEntry("A", "[a]"));
		letterList.add(new LetterEntry("B", "[be]"));
		letterList.add(new LetterEntry("C", "[se]"));
		letterList.add(new LetterEntry("D", "[de]"));
		letterList.add(new LetterEntry("E", "[e]"));
		letterList.add(new LetterEntry("F", "[\u03b5f]"));
		letterList.add(new LetterEntry("G", "[\u0417e]"));
		letterList.add(new LetterEntry("H", "[a\u222b]"));
		
		letterList.add(new LetterEntry("I", "[i]"));
		letterList.add(new LetterEntry("J", "[\u0417i]"));
		letterList.add(new LetterEntry("K", "[ka]"));
		letterList.add(new LetterEntry("L", "[\u03b5l]"));
		letterList.add(new LetterEntry("M", "[\u03b5m]"));
		letterList.add(new LetterEntry("N", "[\u03b5n]"));
		
		letterList.add(new LetterEntry("O", "[o]"));
		letterList.add(new LetterEntry("P", "[pe]"));
		letterList.add(new LetterEntry("Q", "[ky]"));
		letterList.add(new LetterEntry("R", "[\u03b5:r]"));
		letterList.add(new LetterEntry("S", "[\u03b5s]"));
		letterList.add(new LetterEntry("T", "[te]"));
		
		letterList.add(new LetterEntry("U", "[y]"));
		letterList.add(new LetterEntry("V", "[ve]"));
		letterList.add(new LetterEntry("W", "[dubl\u0259ve]"));
		letterList.add(new LetterEntry("X", "[iks]"));
		letterList.add(new LetterEntry("Y", "[igr\u03b5k]"));
		letterList.add(new LetterEntry("Z", "[z\u03b5d]"));
		
		App.instance = this;
		// ImageDownloader's static cache directory reads ContextHolder.get() when that class
		// initializes, so this must run before it is first used.
		ContextHolder.set(this);
		
		// The expected package name is built in steps as "french.king.com"; any other package name
		// throws RuntimeException and ends onCreate.
		String t = "french";
		String t1 = t + ".";
		String t2 = t1 + "king";
		String t3 = t2 + ".";
		String t4 = t3 + "com";
		if (!t4.equals(App.this.getPackageName())) {
			throw new RuntimeException();
		}
	}
}
