/*
 * Defines the classes under one package prefix itself and delegates every other name to the
 * parent. At construction it reads a key file named by the USER_KEY system property, derives a
 * window key from the user key and the file's effective and expiry dates, and unwraps a file key
 * with it. Each class of the target package is then read as a resource and decrypted with that key
 * before it is defined. If the key cannot be set up, the error is logged and class bytes are
 * defined as read.
 */
package ca.minotra.mapper.loader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.List;

import javax.crypto.SecretKey;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Base32;

@Slf4j
public class MappingClassLoader extends ClassLoader {
    private final String targetPackage;
    /**
     * Stays null when the constructor fails, and loadAndDecryptFromJar then skips decryption.
     */
    private SecretKey fileKey = null;

    public MappingClassLoader(ClassLoader parent, String targetPackage) {
        super(parent);
        this.targetPackage = targetPackage;
        // The file's first line is not read; the second to fifth lines hold the effective date,
        // the expiry date, the Base32 user key and the Base32 wrapped file key.
        String userKeyFile = System.getProperty("USER_KEY");
        try {
            List<String> lines = java.nio.file.Files.readAllLines(java.nio.file.Path.of(userKeyFile), java.nio.charset.StandardCharsets.UTF_8);
            Base32 base32 = new Base32();
            // LocalDate.parse expects the ISO year-month-day form.
            LocalDate effective = LocalDate.parse(lines.get(1).trim());
            LocalDate expiry = LocalDate.parse(lines.get(2).trim());
            SecretKey userKey = new javax.crypto.spec.SecretKeySpec(base32.decode(lines.get(3).trim()), "AES");
            byte[] wrappedFileKey = base32.decode(lines.get(4).trim());
            SecretKey windowKey = TimeLockEngine.deriveWindowKey(userKey, effective, expiry);
            byte[] fileKeyBytes = TimeLockEngine.decrypt(wrappedFileKey, windowKey);
            fileKey = new javax.crypto.spec.SecretKeySpec(fileKeyBytes, "AES");
        } catch(Exception e) {
            // A missing property, a short file, a bad date or a failed unwrap all end here, and
            // the loader stays usable without a file key.
            log.error("::ctor: e="+e.getMessage());
        }
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        return loadClass(name, false);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Loading is child-first for the target package, so those names are defined here with the
        // decrypted bytes even if the parent could load them. findLoadedClass returns the existing
        // class on repeat calls, because defining the same name twice would fail; the lock is held
        // per class name.
        synchronized (getClassLoadingLock(name)) {
            Class<?> found = findLoadedClass(name);
            if (found == null) {
                if (name.startsWith(targetPackage)) {
                    found = findClass(name);
                } else {
                    found = super.loadClass(name, resolve);
                }
            }
            if (resolve) resolveClass(found);
            return found;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // This repeats the prefix check for callers that reach findClass directly; other names
        // fall to the base findClass, which throws ClassNotFoundException.
        if (name.startsWith(targetPackage)) {
            try {
                byte[] classData = loadAndDecryptFromJar(name);
                return defineClass(name, classData, 0, classData.length);
            } catch (Exception e) {
                // Any failure to read, decrypt or define the class is reported as
                // ClassNotFoundException with the cause attached.
                throw new ClassNotFoundException("Failed to decrypt and load class: " + name, e);
            }
        }
        return super.findClass(name);
    }

    private byte[] loadAndDecryptFromJar(String className) throws Exception {
        // For example, ca.minotra.parser.mapper.JsonMapperImpl becomes
        // ca/minotra/parser/mapper/JsonMapperImpl.class.
        String resourcePath = className.replace('.', '/') + ".class";
        byte[] encryptedBytes = readClassResource(resourcePath);
        // without a file key the class bytes are used as read
        if(fileKey == null) return encryptedBytes;
        byte[] decrypted = TimeLockEngine.decrypt(encryptedBytes, fileKey);
        return decrypted;
    }

    private byte[] readClassResource(String resourcePath) throws IOException, ClassNotFoundException {
        // These loaders only return resource bytes, so asking the parent first does not define the
        // class there. Once MapperFactory has set the context loader, that entry is this loader
        // and repeats an earlier lookup.
        ClassLoader[] loaders = {
                getParent(),
                this,
                Thread.currentThread().getContextClassLoader(),
                ClassLoader.getSystemClassLoader()
        };
        for (ClassLoader loader : loaders) {
            if (loader == null) {
                continue;
            }
            // The first loader that returns a stream wins, and the stream is closed after reading.
            try (InputStream is = loader.getResourceAsStream(resourcePath)) {
                if (is == null) {
                    continue;
                }
                return readAllBytes(is);
            }
        }
        // In this fallback only directory entries of java.class.path are searched; jar entries are
        // skipped.
        String classpath = System.getProperty("java.class.path", "");
        for (String entry : classpath.split(File.pathSeparator)) {
            File base = new File(entry);
            if (base.isDirectory()) {
                File candidate = new File(base, resourcePath);
                if (candidate.isFile()) {
                    try (InputStream is = new FileInputStream(candidate)) {
                        return readAllBytes(is);
                    }
                }
            }
        }
        throw new ClassNotFoundException("Resource not found in jar, classpath, or target folder: " + resourcePath);
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1; the caller closes the stream.
     */
    private static byte[] readAllBytes(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = is.read(buffer)) != -1) {
            baos.write(buffer, 0, bytesRead);
        }
        return baos.toByteArray();
    }
}
