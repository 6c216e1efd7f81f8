/*
 * Sorts document files into titled groups: text, Word, PowerPoint, PDF, Excel or others. For each
 * file, groupFiles looks up a MIME type from the lowercased file name, then from the extension
 * through Android's MimeTypeMap, and matches the extension itself only when both lookups give
 * null. The chosen FileGroup keys a list in the inherited groups map. Grouping runs once, from the
 * constructor.
 */
package com.teltario.filemanager.adapter.grouper;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.teltario.filemanager.R;
import com.teltario.filemanager.adapter.FileGroup;
import com.teltario.filemanager.utility.MimeTypes;
import com.teltario.filemanager.utility.VFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: DocumentGrouper
 * @Description: categorize doc, ppt, pdf, txt into super docs category.
 */
public class DocumentGrouper extends FileGrouper {

  public DocumentGrouper(Context context, VFile[] files) {
    super(context, files);
    groupFiles();
  }

  /**
   * Maps a MIME type to a group title and number. Three PowerPoint spellings share group 3, and
   * any type not listed, such as "image/png", goes to the others group numbered 9.
   */
  private FileGroup groupForMimeType(String mimeType) {
    FileGroup group;

    switch (mimeType) {
      case "text/plain" :
        group = new FileGroup(
            context.getResources().getString(R.string.group_title_txt),
            4);
        break;
      case "application/msword" :
        group = new FileGroup(
            context.getResources().getString(R.string.office_word),
            5);
        break;
      case "application/vnd.ms-powerpoint" :
      case "application/mspowerpoint" :
      case "application/vnd.openxmlformats-officedocument.presentationml.presentation" :
        group = new FileGroup(
            context.getResources().getString(R.string.office_powerpoint),
            3);
        break;
      case "application/pdf" :
        group = new FileGroup(
            context.getResources().getString(R.string.category_pdf1),
            2);
        break;
      case  "application/vnd.ms-excel" :
        group = new FileGroup(
            context.getResources().getString(R.string.office_excel),
            1);
        break;
      default :
        group = new FileGroup(
            context.getResources().getString(R.string.group_title_others),
            9);
    }
    return group;
  }

  /**
   * Works like groupForMimeType but on a lowercase extension without its dot, so "docx" joins the
   * Word group numbered 5 and an empty extension goes to others, 9.
   */
  private FileGroup groupForExtension(String extension) {
    FileGroup group;

    switch (extension) {
      case "txt" :
        group = new FileGroup(
            context.getResources().getString(R.string.group_title_txt),
            4);
        break;
      case "doc" :
      case "docx" :
        group = new FileGroup(
            context.getResources().getString(R.string.office_word),
            5);
        break;
      case "ppt" :
      case "pptx" :
        group = new FileGroup(
            context.getResources().getString(R.string.office_powerpoint),
            3);
        break;
      case "pdf" :
        group = new FileGroup(
            context.getResources().getString(R.string.category_pdf1),
            2);
        break;
      case "xls" :
      case "xlsx" :
        group = new FileGroup(
            context.getResources().getString(R.string.office_excel),
            1);
        break;
      default :
        group = new FileGroup(
            context.getResources().getString(R.string.group_title_others),
            9);
    }

    return group;
  }

  @Override
  protected void groupFiles() {
    if (files != null) {
      for (VFile file : files) {
        // Lowercasing the name makes "Report.PDF" and "report.pdf" resolve the same way.
        String mimeType = MimeTypes.getMimeTypeFromFileName(file.getName().toLowerCase());
        if (mimeType == null) {
          mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension((extensionOf(file)).toLowerCase());
        }
        FileGroup group;
        // Any non-null type decides the group, even one the MIME switch does not list, so the
        // extension switch is reached only when neither lookup knows the file.
        if (mimeType != null) {
          group = groupForMimeType(mimeType);
        } else {
          group = groupForExtension((extensionOf(file)).toLowerCase());
        }

        // A new FileGroup is built for every file, so files share a list only when the map matches
        // the new instance to the key already stored; otherwise a one-item list is added.
        if (groups.containsKey(group)) {
          groups.get(group).add(file);
        } else {
          List<VFile> list = new ArrayList<>();
          list.add(file);
          groups.put(group, list);
        }
      }
    }
  }

  /**
   * Returns the text after the last dot, or "" for a null file or a name with no dot: "a.tar.gz"
   * gives "gz", "README" gives "" and "name." gives "".
   */
  private String extensionOf(File file) {
    String extension = "";

    if (file != null) {
      String fileName = file.getName();
      int index = fileName.lastIndexOf('.');
      if (index != -1) {
        extension = fileName.substring(index + 1);
      }
    }
    return extension;

  }

}
