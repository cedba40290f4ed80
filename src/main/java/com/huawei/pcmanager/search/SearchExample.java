/*
 * Indexes the files named on the command line and prints what a keyword finds in them, using only
 * the agent's public calls. Forms for the file and gallery indexes are set first. Each file then
 * becomes one IndexData keyed by its absolute path: every file goes into the file-index batch, and
 * images also go into the gallery batch. Both batches are written under the default group, one
 * group search follows, and the search sessions of both indexes are closed at the end.
 */
package com.huawei.pcmanager.search;

import com.huawei.pcmanager.search.model.FileQueryCategory;
import com.huawei.pcmanager.search.model.SearchIndexEnum;
import com.huawei.pcmanager.search.model.SearchResult;
import com.huawei.searchability.searchengine.common.IndexData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Example host: stands in for the desktop host, which is not part of this project. It indexes the
 * files it is given and prints what a keyword finds, through the agent's public calls only.
 */
public final class SearchExample {
    /**
     * Extensions are lowercased before this lookup, so "PNG" and "png" both mark an image.
     */
    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

    private SearchExample() {
    }

    /**
     * Index the files, then group search the keyword.
     *
     * @param args the keyword, then the files to index
     * @throws IOException if a document can't be read
     */
    public static void main(String[] args) throws IOException {
        // With no arguments there is no keyword, so only the usage line is printed. A keyword
        // alone indexes nothing and searches whatever the default group already holds.
        if (args.length == 0) {
            System.out.println("Usage: SearchExample <keyword> [file...]");
            return;
        }
        LogConfigLoader.initLogConfig();
        SearchEngineAgent agent = SearchEngineAgent.getInstance();
        String fileIndex = SearchIndexEnum.SEARCH_FILE_INDEX.getIndexName();
        String galleryIndex = SearchIndexEnum.SEARCH_GALLERY_INDEX.getIndexName();
        agent.setIndexForm(fileIndex, 1);
        agent.setIndexForm(galleryIndex, 1);

        List<IndexData> files = new ArrayList<>();
        List<IndexData> images = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            File file = new File(args[i]).getAbsoluteFile();
            String name = file.getName();
            // This takes the text after the last dot and lowercases it, so "Photo.JPG" gives
            // "jpg". A name with no dot has lastIndexOf -1, so the whole name, such as "readme",
            // becomes the type.
            String type = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            boolean isImage = IMAGE_TYPES.contains(type);
            IndexData indexData = new IndexData();
            indexData.put("id", file.getPath());
            indexData.put("full_name", file.getPath());
            indexData.put("pid", file.getParent());
            indexData.put("name", name);
            indexData.put("type", type);
            indexData.put("category", String.valueOf(
                    (isImage ? FileQueryCategory.IMAGE : FileQueryCategory.DOCUMENT).getCategory()));
            indexData.put("disk_name", file.toPath().getRoot().toString());
            if (isImage) {
                images.add(indexData);
            } else {
                // Only non-images carry content, read whole as UTF-8. An unreadable file throws
                // IOException out of main before any update is made.
                indexData.put("content", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
            // Images are added here too, so they land in both indexes, and the first count
            // includes them.
            files.add(indexData);
        }
        if (!files.isEmpty()) {
            System.out.println("Indexed " + files.size() + " files: "
                    + agent.update(SearchConstants.DEFAULT_GROUP_ID, fileIndex, files));
        }
        if (!images.isEmpty()) {
            System.out.println("Indexed " + images.size() + " images: "
                    + agent.update(SearchConstants.DEFAULT_GROUP_ID, galleryIndex, images));
        }

        Map<Integer, SearchResult> results = agent.groupSearch(SearchConstants.DEFAULT_GROUP_ID, args[0]);
        // This count covers every category key returned. The loop below prints only the categories
        // the enum lists, in enum order.
        System.out.println("Keyword \"" + args[0] + "\": " + results.size() + " categories");
        for (FileQueryCategory category : FileQueryCategory.values()) {
            SearchResult result = results.get(category.getCategory());
            if (result != null) {
                System.out.println(category + " (" + category.getCategory() + "): " + result.getHitCount() + " hits");
                for (IndexData indexData : result.getSearchFileList()) {
                    System.out.println("  " + indexData.getAsString("name"));
                }
            }
        }
        agent.closeSearchSession(SearchConstants.DEFAULT_GROUP_ID, fileIndex);
        agent.closeSearchSession(SearchConstants.DEFAULT_GROUP_ID, galleryIndex);
    }
}
