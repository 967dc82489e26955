package jalmera.devlog;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for saved device logs. Directories stay visible so the user can navigate.
 */
public class DeviceLogFileFilter extends FileFilter {
   public boolean accept(File file) {
      return file.isDirectory() || file.getName().endsWith(".log");
   }

   public String getDescription() {
      return "Device log files (*.log)";
   }
}
