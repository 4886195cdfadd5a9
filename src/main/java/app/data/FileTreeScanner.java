package app.data;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a tree of a file structure and caches it using class members.
 * refresh() builds a new tree, compares its paths with the cached tree,
 * scans the paths found in only one of the trees into the Android media
 * index, and replaces the cached tree with the new one.
 */
public class FileTreeScanner
{


  public final File rootDir;
  public final Activity activity;
  public FileNode rootNode;



  public static class FileNode
  {
    public String path;
    public boolean isDirectory;
    public List<FileNode> children;
  }

  public static class FileEntry
  {
    public String path;
    public FileEntry (String path, boolean isDirectory)
    {
      this.path = path;
    }
  }







  /**
   * Scans its paths one at a time, each scan starting only after the previous one completes.
   */
  public class ScanSession
    implements MediaScannerConnection.MediaScannerConnectionClient
  {

    public MediaScannerConnection mediaConn;
    public String[] paths;
    public int index = 0;
    public ScanSession (Activity activity, String[] paths)
    {
      this.paths = paths;
      // Scanning begins in onMediaScannerConnected, after the connection is made, not here.
      mediaConn = new MediaScannerConnection(activity, this);
      mediaConn.connect();
    }
    
    @Override
    public void onMediaScannerConnected ()
    {
      // An empty paths array disconnects at once without scanning anything.
      if (index < paths.length)
        mediaConn.scanFile(paths[index], null);
      else
        mediaConn.disconnect();
    }

    

    /**
     * Each completion advances index and scans the next path, disconnecting after the last one.
     */
    @Override
    public void onScanCompleted(String path, Uri uri)
    {
      index++;      
      if (index < paths.length)
        mediaConn.scanFile(paths[index], null);
      else
        mediaConn.disconnect();
    }

    

  }








  /**
   * Creates rootDir if it is missing, then walks the whole directory before returning.
   */
  public FileTreeScanner (File rootDir, Activity act)
  {
    if (!rootDir.exists())
      rootDir.mkdirs();
    this.rootDir = rootDir;
    this.activity = act;
    buildTree(rootDir, null);
  }









  /**
   * Paths found only in the old tree (removed files) and only in the new tree (added files) are
   * both scanned.
   */
  public void refresh ()
  {
    // here, we build a new tree
    // then compare paths between the new and current tree
    // any matched paths are removed from both entry lists
    // the remaining paths are scanned. 
    // furthermore, the old tree is replaced by the new tree

    FileTreeScanner newScanner = new FileTreeScanner(rootDir, activity);
    ArrayList<FileEntry> oldEntries = this.getEntries();
    ArrayList<FileEntry> newEntries = newScanner.getEntries();

    // eliminate entries that exist in both trees      
    for (int i = oldEntries.size() - 1; i >= 0; i--)
    {
      FileEntry entry = oldEntries.get(i);
      for (int j = newEntries.size() - 1; j >= 0; j--)
      {
        FileEntry newEntry = newEntries.get(j);
        // Paths must match exactly; a difference in case counts as a different file.
        if (entry.path.compareTo(newEntry.path) == 0)
        {
          newEntries.remove(j);
          oldEntries.remove(i);
          break;
        }
      }
    }

    // scan the remaining paths
    String[] paths = new String[oldEntries.size() + newEntries.size()];
    int i = 0;
    for (FileEntry ent : newEntries)
      paths[i++] = ent.path;
    for (FileEntry ent : oldEntries)
      paths[i++] = ent.path;
    // The session is not kept; its callbacks carry the scan on until the last path is done.
    new ScanSession(activity, paths);

    // replace tree
    this.rootNode = newScanner.rootNode;
  }



  /**
   * Build a linked tree structure of the given file and,
   * for directories, all of their descendants.
   */
  public void buildTree (File file, FileNode parent)
  {
    FileNode node = new FileNode();
    node.path = file.getAbsolutePath();
    node.isDirectory = file.isDirectory();
    if (parent != null)
      parent.children.add(node);

    node.children = new ArrayList<FileNode>();

    // A null parent makes this node the root; a child of a non-directory is rejected.
    if (parent == null)
      rootNode = node;
    else if (parent.isDirectory)
      {
      }
    else
      throw new IllegalArgumentException("Attempted to add a child to a non-directory");

    if (file.isDirectory())
    {
      // A directory that cannot be listed (listFiles returns null) stays in the tree as a leaf.
      File[] children = file.listFiles();
      for (int i = 0; children != null && i < children.length; i++)
      {
        File childFile = children[i];
        buildTree(childFile, node);
      }
    }

  }




  /* 
   * Returns the entries of all files and directories
   * in the cached tree.
   **/
  public ArrayList<FileEntry> getEntries ()
  {
    return collectEntries(rootNode, null);
  }








  /**
   * Recursively collects the entries of the given node and its descendants.
   */
  public final ArrayList<FileEntry> collectEntries (FileNode fileNode, ArrayList<FileEntry> entries)
  {
    if (entries == null)
      entries = new ArrayList<FileEntry>();

    // Each node is added before its children, so entries come in pre-order with the root first.
    entries.add(new FileEntry(fileNode.path, fileNode.isDirectory));

    if (rootNode.isDirectory)
    {
      for (FileNode node : fileNode.children)
        entries = collectEntries(node, entries);
    }

    return entries;
  }








}
