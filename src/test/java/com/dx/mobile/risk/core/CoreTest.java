/*
 * Tests the core helpers directly: native library loading, telephony lookups, string utilities,
 * value lookups and the EGL proxy's exception path. RiskSdkImpl.instance is shared by all tests,
 * so the filter a test sets is cleared after each one.
 */
package com.dx.mobile.risk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.khronos.egl.EGL;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void noFilter() {
        RiskSdkImpl.instance.filter = null;
    }

    @Test
    public void libraryLoaderRefusesAndExtractsFromTheApk() throws Exception {
        // Both a null context and the odd name given are refused with UnsatisfiedLinkError.
        assertThrows(UnsatisfiedLinkError.class, () -> NativeLibLoader.loadLibrary(null, "x"));
        assertThrows(UnsatisfiedLinkError.class,
                () -> NativeLibLoader.loadLibrary(RuntimeEnvironment.getApplication(), "aLw==b"));

        // Neither the system loader nor the library dir has it, so it comes out of the APK.
        ApplicationInfo info = new ApplicationInfo(RuntimeEnvironment.getApplication().getApplicationInfo());
        File apk = folder.newFile("app.apk");
        // Takes the first file of java.library.path as a real loadable library, so that path must
        // be one directory holding one.
        byte[] library = Files.readAllBytes(new File(System.getProperty("java.library.path")).listFiles()[0].toPath());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The entry name the loader reads from the APK.
            zip.putNextEntry(new ZipEntry("bGliLyVzL2xpYiVzLnNv"));
            zip.write(library);
        }
        // info is a copy of the app's ApplicationInfo, so pointing its dirs at temp folders leaves
        // the real one untouched.
        info.sourceDir = apk.getPath();
        info.dataDir = folder.newFolder("data").getPath();
        info.nativeLibraryDir = folder.newFolder("lib").getPath();
        // Two leftover files in the data dir; the asserts below show the loader deletes only
        // stale, so its cleanup goes by name.
        File stale = new File(info.dataDir, "bGliabcXw==oldLnNv");
        File other = new File(info.dataDir, "bGlixyzXw==oldLnNv");
        assertTrue(stale.createNewFile() && other.createNewFile());

        ContextWrapper context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public ApplicationInfo getApplicationInfo() {
                return info;
            }
        };
        // Extracts the entry into the data dir under the copy's name and loads that copy.
        NativeLibLoader.loadLibrary(context, "abc");
        File copy = new File(info.dataDir, "Y29kZV9jYWNoZS9saWJfcmlza18lc18lcy9saWIlc18lMDh4LnNv");
        assertArrayEquals(library, Files.readAllBytes(copy.toPath()));
        assertTrue(loaded(copy));
        assertFalse(stale.exists());
        assertTrue(other.exists());

        // A copy in the library dir is loaded as it is.
        File inLibDir = new File(info.nativeLibraryDir, "bGliJXMuc28=");
        Files.write(inLibDir.toPath(), library);
        NativeLibLoader.loadLibrary(context, "abc");
        assertTrue(loaded(inLibDir));

        // other is an empty file, not a library, so loading it directly fails.
        assertThrows(UnsatisfiedLinkError.class, () -> NativeLibLoader.loadLibraryFile(context, "abc", other, null));
    }

    /** Tells whether the process has the file mapped, as it has each loaded library. */
    private static boolean loaded(File library) throws Exception {
        // Reads /proc/self/maps, so this works only on Linux; the canonical path is used because
        // the maps list resolved paths.
        return new String(Files.readAllBytes(new File("/proc/self/maps").toPath())).contains(library.getCanonicalPath());
    }

    @Test
    public void networkTypeAndSimFactsGoThroughTheTelephonyManager() {
        assertNotNull(NetworkInfoUtil.telephonyManager);
        // getNetworkType(0) gives a fixed string and getDeviceId(1) gives null in this
        // environment.
        assertEquals("dW5rbm93bg==", NetworkInfoUtil.getNetworkType(0));
        assertNull(NetworkInfoUtil.getDeviceId(1));
        // invokeMethodWithInt calls the named method reflectively with one int; when that call
        // throws, as charAt(9) on a four-character string does, the result is null.
        assertNull(NetworkInfoUtil.invokeMethodWithInt("text", "charAt", 9));
        assertEquals('e', NetworkInfoUtil.invokeMethodWithInt("text", "charAt", 1));
    }

    @Test
    public void stringUtilJoinsHexesAndTellsEmpty() {
        assertEquals("a, b", StringUtil.join(", ", Arrays.asList("a", "b")));
        assertEquals("a, b", StringUtil.join(", ", "a", "b"));
        // A null array joins to an empty string.
        assertEquals("", StringUtil.join(", ", (CharSequence[]) null));
        // Each byte gives one piece, the same for 1 and -1, so two bytes give it twice.
        assertEquals("JTAyeA==JTAyeA==", StringUtil.toHex(new byte[] {1, -1}));
        assertEquals("", StringUtil.toHex(new byte[0]));
        assertTrue(StringUtil.isEmpty(null));
        // Whitespace does not count as empty.
        assertFalse(StringUtil.isEmpty(" "));
    }

    @Test
    public void valueLookupReadsPropertiesAndExistingFiles() throws Exception {
        // Read from Robolectric's system properties, so 35 holds only when the tests run at that
        // API level.
        assertEquals("35", ValueLookup.lookupString("ro.build.version.sdk"));
        File present = folder.newFile("present");
        List<File> files = new ArrayList<>(Arrays.asList(present, new File(folder.getRoot(), "absent")));
        // Only paths of files that exist come back, as a set.
        assertEquals(Collections.singleton(present.getPath()), ValueLookup.lookupFileSet(files));
    }

    @Test
    public void eglProxyReachesTheEglAndFiltersItsExceptions() {
        IllegalStateException failure = new IllegalStateException("terminated");
        // equals is true only for "same", so a true result proves the call reached this object;
        // toString always throws.
        EGL egl = new EGL() {
            @Override
            public boolean equals(Object other) {
                return "same".equals(other);
            }

            @Override
            public String toString() {
                throw failure;
            }
        };
        // RiskSdkImpl.instance is the delegate that receives the EGL's exceptions.
        EGL proxied = (EGL) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {EGL.class},
                new EglInvocationHandler(egl, RiskSdkImpl.instance));

        assertTrue(proxied.equals("same"));
        // With no filter, the EGL's own exception is rethrown as the same object, not wrapped.
        assertSame(failure, assertThrows(IllegalStateException.class, proxied::toString));

        List<Throwable> seen = new ArrayList<>();
        RiskSdkImpl.instance.filter = (th, proxy, target, method, args) -> {
            seen.add(th);
            return null;
        };
        // A filter that returns null makes the call return null, and it was given the unwrapped
        // exception once.
        assertNull(proxied.toString());
        assertEquals(Collections.singletonList(failure), seen);

        UnsupportedOperationException replaced = new UnsupportedOperationException();
        RiskSdkImpl.instance.filter = (th, proxy, target, method, args) -> replaced;
        // A returned throwable is thrown in place of the original.
        assertSame(replaced, assertThrows(UnsupportedOperationException.class, proxied::toString));
    }
}
