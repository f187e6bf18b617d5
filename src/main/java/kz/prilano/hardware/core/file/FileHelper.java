package kz.prilano.hardware.core.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Работа с файлами, ресурсами и диалогом выбора файла.
 */
public class FileHelper {

    public boolean isFileExists(String path) {
        return path != null && new File(path).isFile();
    }

    public void saveData(byte[] data, String path) throws IOException {
        Files.write(new File(path).toPath(), data);
    }

    public byte[] loadData(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    public Integer getFileSize(String path) throws IOException {
        return (int) Files.size(new File(path).toPath());
    }

    /**
     * The text of a resource on the classpath; throws when it is absent.
     */
    public String readResource(String folder, String name) throws IOException {
        try (InputStream in = FileHelper.class.getResourceAsStream(folder + name)) {
            if (in == null) {
                throw new IOException("Resource not found: " + folder + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public String createDialog(List extensions, String description, int type) {
        return createDialog(extensions, description, type, JFileChooser.FILES_ONLY);
    }

    /**
     * Shows a file chooser of the given type (JFileChooser.OPEN_DIALOG or SAVE_DIALOG), filtered
     * by the extensions when given; the absolute path on approve, else null.
     */
    public String createDialog(List extensions, String description, int type, int selectionMode) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogType(type);
        chooser.setFileSelectionMode(selectionMode);
        if (extensions != null && !extensions.isEmpty()) {
            String[] extensionArray = (String[]) extensions.toArray(new String[0]);
            chooser.setFileFilter(new FileNameExtensionFilter(description, extensionArray));
        }
        if (chooser.showDialog(null, null) == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile().getAbsolutePath();
        }
        return null;
    }
}
