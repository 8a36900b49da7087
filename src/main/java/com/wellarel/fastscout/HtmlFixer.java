package com.wellarel.fastscout;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.datatree.DataTreeVisitor;

import java.io.File;
import java.io.IOException;

public class HtmlFixer {
        public static void main(String[] args) { fixFile(new File(args[0])); }

        /**
         * Renames the original to a .bak copy before writing the cleaned tree back under the
         * original path. Only the "documents" subtree is changed; everything else is written back
         * as read.
         */
        public static void fixFile(File file) {
                System.gc();
                
                try {
                        DataTree tree = DataTree.read(file);
                        String absPath = file.getAbsolutePath();
                        file.renameTo(new File(absPath + ".bak"));
                        new HtmlFixerVisitor().walk(tree.getDataTree("documents"));
                        tree.write(new File(absPath));
                }
                catch (IOException e) {
                        e.printStackTrace();
                }
        }

        private static class HtmlFixerVisitor extends DataTreeVisitor {
                protected String visitString(String data, String name) {
                        // Strip markup repeatedly while escaped HTML remains
                        while (data.contains("&lt;html&gt;")) {
                                // Tags are stripped before entities are decoded, so each pass
                                // unwraps one escaped level. For example "&lt;html&gt;x" becomes
                                // "<html>x", and the loop then stops because no escaped "<html>"
                                // is left.
                                data = data.replace("&#160;", " ").replace("&nbsp;", " ").replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "").replace("&amp;", "&").trim();                           
                        }

                        return data;
                }
        }
}
