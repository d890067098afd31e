package com.landevia.lumadock;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    interface Work { JSONObject run() throws Exception; }

    private ApiClient api;
    private LinearLayout body;
    /** Full-page screen scroller. */
    private ScrollView bodyScroll;
    private boolean wide;
    private LinearLayout browseCategoryRail;
    private JSONArray categories = new JSONArray();
    private JSONArray libraryGroups = new JSONArray();
    private String browseGroup = "";
    private JSONArray liveChannels = new JSONArray();
    private String liveChannelsSource = "";

    private String sourceId = "";
    private String kind = "live";
    private String query = "";
    private String category = "";
    private String seriesId = "";
    private String seriesTitle = "";
    private String focusItem = "";
    private final BrowseMemory browseMemory = new BrowseMemory();
    private String browseLetter = "";
    private String browseSort = "default";
    private String seriesSourceId = "";
    private final Map<String, String> rememberedFocus = new HashMap<>();
    private int page = 1;

    private void showBrowse() {
        String heading = !seriesId.isEmpty() ? seriesTitle : kind.equals("live") ? "Live TV" : kind.equals("movies") ? "Movies" : "Series";
        boolean browsing = seriesId.isEmpty();
        boolean library = seriesId.isEmpty() && browseGroup.isEmpty() && category.isEmpty() && query.isEmpty() && browseLetter.isEmpty();
        // Only library browsing is saved per kind; episode lists are never stored, so returning
        // from a series restores the library filters as they were.
        if (seriesId.isEmpty()) {
            browseMemory.save(
                    browseMemoryKey(kind),
                    new BrowseMemory.State(query, category, page, browseLetter, browseSort, browseGroup));
        }
        shell("browse", seriesId.isEmpty() ? "" : heading, !seriesId.isEmpty() ? "Choose an episode" : currentSourceName() + " \u00b7 browse, search and filter", true);
        if (!requireSource()) return;
        // On wide screens the library gets a category rail placed beside the existing scroller.
        if (wide && seriesId.isEmpty()) {
            // The scroller is detached and re-parented inside a horizontal split at its old index,
            // so the rail sits left of it and the split takes the scroller's vertical weight.
            LinearLayout parent = (LinearLayout) bodyScroll.getParent();
            int scrollerIndex = parent.indexOfChild(bodyScroll);
            parent.removeView(bodyScroll);
            LinearLayout split = Ui.row(this);
            split.setGravity(Gravity.TOP);
            browseCategoryRail = Ui.column(this); Ui.pad(browseCategoryRail, 12);
            browseCategoryRail.setBackground(Ui.shape(this, Color.argb(196, 12, 25, 40), 0, 0, 8));
            LinearLayout.LayoutParams railParams = new LinearLayout.LayoutParams(Ui.dp(this, 210), LinearLayout.LayoutParams.MATCH_PARENT); railParams.rightMargin = Ui.dp(this, 16);
            split.addView(Ui.scroll(this, browseCategoryRail), railParams);
            split.addView(bodyScroll, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            parent.addView(split, scrollerIndex, new LinearLayout.LayoutParams(-1, 0, 1));
            Ui.add(browseCategoryRail, Ui.text(this, "Loading categories\u2026", 13, Ui.MUTED, false), 8);
        }
        TextView screenTitle = browsing ? Ui.text(this, library ? libraryOverviewTitle() : browseGroup.isEmpty() ? libraryTitle() : libraryGroupName(), 24, Ui.TEXT, true) : null;
        if (screenTitle != null) Ui.add(body, screenTitle, 12);
        if (!seriesId.isEmpty()) Ui.add(body, Ui.button(this, "‹ Back to series", false, this::returnFromEpisodes), 12);

        LinearLayout filters = Ui.row(this);
        EditText search = Ui.input(this, "Search this source", false);
        search.setText(query);
        search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        filters.addView(search, new LinearLayout.LayoutParams(0, Ui.dp(this, 50), 1));
        // A new search always restarts at page 1 so an old page number cannot point past the new
        // results.
        Button searchButton = Ui.button(this, "Search", true, () -> { query = search.getText().toString().trim(); page = 1; showBrowse(); });
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-2, Ui.dp(this, 50)); searchParams.leftMargin = Ui.dp(this, 8);
        filters.addView(searchButton, searchParams);
        Ui.add(body, filters, 13);
        search.setOnEditorActionListener((v, id, event) -> {
            // The keyboard's search action goes through the button so both paths set the query the
            // same way.
            if (id == EditorInfo.IME_ACTION_SEARCH) { searchButton.performClick(); return true; }
            return false;
        });

        LinearLayout actionRow = Ui.row(this);
        Button categoryOptions = Ui.button(this, "Category options", false, () -> {
            String selected = singleCategorySelection();
            if (!selected.isEmpty()) categoryActions(selected, categoryLabel(selected), kind, sourceId);
        });
        if (!wide || !seriesId.isEmpty()) Ui.addButton(actionRow, Ui.button(this, category.isEmpty() ? "All categories ▾" : categoryName() + " ▾", false, this::chooseCategory));
        if (seriesId.isEmpty()) {
            Ui.addButton(actionRow, Ui.button(this, browseSort.equals("title") ? "Sort: A–Z ▾" : "Sort: Provider order ▾", false, () -> {
                new AlertDialog.Builder(this).setTitle("Sort library")
                        .setItems(new String[]{"Provider order", "Title A–Z"}, (dialog, choice) -> {
                            browseSort = choice == 0 ? "default" : "title";
                            page = 1;
                            showBrowse();
                        }).setNegativeButton("Cancel", null).show();
            }));
            // Visibility is set here from the groups of the previous load and corrected at 161
            // once the new groups arrive.
            categoryOptions.setVisibility(singleCategorySelection().isEmpty() ? View.GONE : View.VISIBLE);
            Ui.addButton(actionRow, categoryOptions);
        }
        Ui.addButton(actionRow, Ui.button(this, "Clear filters", false, () -> { query = ""; category = ""; browseLetter = ""; browseGroup = ""; page = 1; showBrowse(); }));
        HorizontalScrollView filterScroll = new HorizontalScrollView(this);
        filterScroll.setHorizontalScrollBarEnabled(false);
        filterScroll.addView(actionRow);
        if (!library) Ui.add(body, filterScroll, 10);
        if (seriesId.isEmpty() && !library) Ui.add(body, GlobalSearchView.alphabet(this, browseLetter, letter -> {
            browseLetter = letter;
            // Picking a letter forces title sort, since letter filtering only lines up with an A–Z
            // order; clearing the letter keeps whatever sort was in use.
            if (!letter.isEmpty()) browseSort = "title";
            page = 1;
            showBrowse();
        }), 12);

        TextView loading = status("Loading titles…");
        LinearLayout results = Ui.column(this);
        Ui.add(body, results, 10);
        // Episodes are fetched from the source the series was opened from when one is recorded,
        // falling back to the current source otherwise.
        String requestSourceId = seriesId.isEmpty() || seriesSourceId.isEmpty() ? sourceId : seriesSourceId;
        String requestKind = seriesId.isEmpty() ? kind : "episodes";
        // Sort, letter and group are sent only while browsing a library; an episode request
        // carries seriesId with empty query and category values instead.
        String requestPath = "/api/catalog?" + sourceQuery(requestSourceId) + "&kind=" + requestKind
                + "&seriesId=" + ApiClient.query(seriesId)
                + "&q=" + ApiClient.query(query) + "&category=" + ApiClient.query(category)
                + "&page=" + page + (seriesId.isEmpty()
                ? "&sort=" + ApiClient.query(browseSort)
                + (browseLetter.isEmpty() ? "" : "&letter=" + ApiClient.query(browseLetter)) : "")
                + (seriesId.isEmpty() ? "&group=" + ApiClient.query(browseGroup) : "");
        // The favourites fetch is best effort: any failure is swallowed and the catalog result is
        // still shown, just without "_favourites".
        task(() -> {
            JSONObject data = api.get(requestPath);
            try {
                data.put("_favourites",
                        api.get("/api/favourites?" + sourceQuery(requestSourceId))
                                .optJSONArray("items"));
            } catch (Exception ignored) {
            }
            return data;
        }, data -> {
            loading.setVisibility(View.GONE); categories = data.optJSONArray("categories"); if (categories == null) categories = new JSONArray();
            libraryGroups = data.optJSONArray("groups"); if (libraryGroups == null) libraryGroups = new JSONArray();
            // A remembered category that this source or kind no longer lists is dropped and the
            // screen reloads once with no category, instead of showing an empty filtered page.
            if (browsing && !category.isEmpty() && !hasCategory(category)) { category = ""; page = 1; showBrowse(); return; }
            // A stale group also clears the category, since the category may only have been valid
            // inside that group.
            if (browsing && !browseGroup.isEmpty() && !hasLibraryGroup(browseGroup)) {
                browseGroup = "";
                category = "";
                page = 1;
                showBrowse();
                return;
            }
            if (screenTitle != null) screenTitle.setText(library ? libraryOverviewTitle() : browseGroup.isEmpty() ? libraryTitle() : libraryGroupName());
            categoryOptions.setVisibility(browsing && !singleCategorySelection().isEmpty() ? View.VISIBLE : View.GONE);
            if (browseCategoryRail != null) populateCategoryRail(requestSourceId, requestKind);
            JSONArray favouriteItems = data.optJSONArray("_favourites");
            if (favouriteItems != null) setFavouriteItems(requestSourceId, favouriteItems);
            JSONArray items = data.optJSONArray("items");
            if (requestKind.equals("live") && items != null) {
                liveChannels = items;
                liveChannelsSource = requestSourceId;
            }
            // The unfiltered library shows group boxes instead of a title grid and returns early,
            // so it has no paging row.
            if (browsing && browseGroup.isEmpty() && category.isEmpty() && query.isEmpty() && browseLetter.isEmpty()
                    && libraryGroups.length() > 0) {
                // Width available to the group boxes: screen width minus side padding (78 dp wide,
                // 38 dp narrow) and minus 226 dp when the rail is shown, which is the 210 dp rail
                // plus its 16 dp margin. For example 960 dp wide with a rail gives 960 - 78 - 226
                // = 656.
                int width = getResources().getConfiguration().screenWidthDp - (wide ? 78 : 38) - (browseCategoryRail == null ? 0 : 226);
                String backContext = viewContext();
                LibraryGroupView.add(this, results, libraryGroups, width, requestKind, this::openLibraryGroup, value -> {
                    // The focus map is capped by wiping it once it passes 80 entries, so it cannot
                    // grow without bound across many views.
                    if (rememberedFocus.size() > 80) rememberedFocus.clear();
                    rememberedFocus.put(backContext, value);
                });
                if (libraryGroups.length() > 200) Ui.add(results, Ui.button(this, "Find more category boxes…", false, this::chooseLibraryGroup), 10);
                restoreFocus(results);
                return;
            }
            if (browsing && !browseGroup.isEmpty()) {
                Ui.add(results, Ui.text(this, (category.isEmpty() ? "All " + libraryNoun() : categoryName()) + "  ·  " + data.optInt("total") + " " + libraryNoun(), 13, Ui.MUTED, false), 10);
            }
            if (items == null || items.length() == 0) {
                Ui.add(results, Ui.text(this, "No titles match these filters. Try a different category or source.", 16, Ui.MUTED, false), 18);
            } else {
                // Only the first 60 items are tagged with source, kind and series id and have
                // their metadata remembered; addGrid still receives the whole array.
                for (int i = 0; i < Math.min(items.length(), 60); i++) {
                    JSONObject item = items.getJSONObject(i);
                    item.put("sourceId", requestSourceId);
                    if (item.optString("kind").isEmpty()) item.put("kind", requestKind);
                    if (requestKind.equals("episodes") && item.optString("seriesId").isEmpty()) item.put("seriesId", seriesId);
                    rememberMetadata(item, requestSourceId);
                }
                addGrid(results, items, requestSourceId, false);
            }
            LinearLayout pageRow = Ui.row(this);
            if (page > 1) Ui.addButton(pageRow, Ui.button(this, "‹ Previous", false, () -> { page--; focusItem = ""; showBrowse(); }));
            // The total falls back to the number of returned items when the server sends none, and
            // to 0 when there are no items.
            TextView pageLabel = Ui.text(this, "Page " + page + "  ·  " + data.optInt("total", items == null ? 0 : items.length()) + " titles", 13, Ui.MUTED, false);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-2, -2); labelParams.rightMargin = Ui.dp(this, 12); pageRow.addView(pageLabel, labelParams);
            if (data.optBoolean("hasMore")) Ui.addButton(pageRow, Ui.button(this, "Next ›", true, () -> { page++; focusItem = ""; showBrowse(); }));
            Ui.add(results, pageRow, 8);
            restoreFocus(results);
        }, loading);
    }

    private String categoryName() {
        for (int i=0;i<categories.length();i++) {
            JSONObject item=categories.optJSONObject(i); if (item!=null && category.equals(item.optString("id"))) return item.optString("name","Category");
        }
        return "Category";
    }


    private String categoryLabel(String id) {
        for (int i=0;i<categories.length();i++) {
            JSONObject item=categories.optJSONObject(i); if (item!=null && id.equals(item.optString("id"))) return item.optString("name","Category");
        }
        return id;
    }

    private String libraryTitle() {
        return kind.equals("movies") ? "Movies" : kind.equals("series") ? "Series" : "Live TV";
    }

    private String libraryNoun() {
        return kind.equals("movies") ? "films" : kind.equals("series") ? "shows" : "channels";
    }

    private String libraryOverviewTitle() {
        return libraryTitle() + (kind.equals("live") ? " · Channel groups" : " · Category boxes");
    }

    /**
     * Returns the chosen category, or the only category of the selected group when that group
     * holds exactly one; otherwise empty, which hides "Category options".
     */
    private String singleCategorySelection() {
        if (!category.isEmpty()) return category;
        for (int i = 0; i < libraryGroups.length(); i++) {
            JSONObject group = libraryGroups.optJSONObject(i);
            if (group != null && browseGroup.equals(group.optString("id"))) {
                JSONArray names = group.optJSONArray("categories");
                if (names != null && names.length() == 1) return names.optString(0);
            }
        }
        return "";
    }

    /**
     * True only when the id is listed in the categories of the currently selected group.
     */
    private boolean groupContainsCategory(String id) {
        for (int i = 0; i < libraryGroups.length(); i++) {
            JSONObject group = libraryGroups.optJSONObject(i);
            if (group != null && browseGroup.equals(group.optString("id"))) {
                JSONArray names = group.optJSONArray("categories");
                if (names != null) for (int j = 0; j < names.length(); j++) {
                    if (id.equals(names.optString(j))) return true;
                }
            }
        }
        return false;
    }

    /**
     * Assumes every entry of categories is an object; a non-object entry would make optJSONObject
     * return null here.
     */
    private boolean hasCategory(String id) {
        for (int i=0;i<categories.length();i++) {
            if (id.equals(categories.optJSONObject(i).optString("id"))) return true;
        }
        return false;
    }
    private boolean hasLibraryGroup(String id) {
        for (int index = 0; index < libraryGroups.length(); index++) {
            if (id.equals(libraryGroups.optJSONObject(index).optString("id"))) return true;
        }
        return false;
    }

    /**
     * Falls back to the plain library title when the selected group is not in the list.
     */
    private String libraryGroupName() {
        for (int i=0;i<libraryGroups.length();i++) {
            JSONObject group=libraryGroups.optJSONObject(i); if (browseGroup.equals(group.optString("id"))) return group.optString("name");
        }
        return libraryTitle();
    }

    private void openLibraryGroup(JSONObject group) { browseGroup=group.optString("id"); category=""; query=""; browseLetter=""; page=1; focusItem=""; showBrowse(); }
    /**
     * The array is captured first so a click maps to the same list the labels were built from,
     * even if libraryGroups is replaced while the dialog is open.
     */
    private void chooseLibraryGroup() { final JSONArray groups=libraryGroups; String[] labels=new String[groups.length()]; for(int i=0;i<groups.length();i++){JSONObject group=groups.optJSONObject(i);labels[i]=group.optString("name","Category")+"  ·  "+group.optInt("count");} new AlertDialog.Builder(this).setTitle("Choose a category box").setItems(labels,(dialog,index)->openLibraryGroup(groups.optJSONObject(index))).setNegativeButton("Close",null).show(); }
    private void chooseCategory() {
        // Index 0 is "All categories", so dialog index n maps to categories entry n - 1.
        String[] labels=new String[categories.length()+1];labels[0]="All categories";
        for(int i=0;i<categories.length();i++) labels[i+1]=categories.optJSONObject(i).optString("name");
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Filter by category").setItems(labels,(d,which)->{category=which==0?"":categories.optJSONObject(which-1).optString("id");browseGroup="";page=1;showBrowse();}).setNegativeButton("Close",null).create();
        dialog.setOnShowListener(d->dialog.getListView().setOnItemLongClickListener((p,v,which,id)->{
            // Long press on "All categories" or while viewing episodes is not handled, letting the
            // list treat it as a normal press.
            if(which==0||!seriesId.isEmpty()) return false;
            JSONObject item=categories.optJSONObject(which-1); dialog.dismiss();
            categoryActions(item.optString("id"),item.optString("name"),kind,sourceId); return true;
        }));
        dialog.show();
    }

    /**
     * Rebuilds the rail from scratch after each load; with library groups it lists groups and
     * expands the selected one, otherwise it lists flat categories.
     */
    private void populateCategoryRail(String source,String kindValue) {
        if(browseCategoryRail==null) return; browseCategoryRail.removeAllViews(); Ui.add(browseCategoryRail,Ui.text(this,"CATEGORIES",11,Ui.CYAN,true),14);
        if(seriesId.isEmpty()&&libraryGroups.length()>0){
            Ui.add(browseCategoryRail,Ui.button(this,kindValue.equals("live")?"‹ Channel groups":"‹ Category boxes",false,()->{browseGroup="";category="";query="";browseLetter="";page=1;showBrowse();}),12);
            // The rail shows at most 200 groups and 200 categories per list; a "Find more" button
            // opens the full dialog when a list is longer.
            for(int groupIndex=0;groupIndex<Math.min(200,libraryGroups.length());groupIndex++){
                JSONObject group=libraryGroups.optJSONObject(groupIndex); if(group==null) continue; boolean selectedGroup=group.optString("id").equals(browseGroup);
                Button groupButton=Ui.button(this,group.optString("name")+"  ·  "+group.optInt("count"),false,()->openLibraryGroup(group)); groupButton.setTextSize(13); groupButton.setMaxLines(2);
                groupButton.setBackground(Ui.navBackground(this,selectedGroup,false)); if(selectedGroup) groupButton.setTextColor(Ui.CYAN); Ui.add(browseCategoryRail,groupButton,6);
                // A group's categories are only listed when it has more than one; a single
                // category is already reachable through "Category options".
                if(selectedGroup){JSONArray names=group.optJSONArray("categories");if(names!=null&&names.length()>1)for(int i=0;i<Math.min(200,names.length());i++){
                    // Strips a leading prefix of 1 to 16 non-pipe characters followed by a pipe
                    // and any surrounding spaces, so "UK | News" shows as "News"; the full id is
                    // still used for filtering.
                    String id=names.optString(i); String clean=id.replaceFirst("^[^|]{1,16}\\s*\\|\\s*",""); Button item=Ui.button(this,clean,false,()->{}); item.setTextSize(12); item.setMaxLines(2); item.setBackground(Ui.navBackground(this,category.equals(id),false));
                    // A press filters by the category and a hold opens its actions; the empty
                    // click handler passed to Ui.button is replaced by these.
                    if(category.equals(id)) item.setTextColor(Ui.CYAN); PosterViews.actions(item,()->{category=id;page=1;showBrowse();},()->categoryActions(id,clean,kindValue,source));
                    LinearLayout.LayoutParams childParams=new LinearLayout.LayoutParams(-1,-2);childParams.leftMargin=Ui.dp(this,12);childParams.bottomMargin=Ui.dp(this,5);browseCategoryRail.addView(item,childParams);}if(names!=null&&names.length()>200)Ui.add(browseCategoryRail,Ui.button(this,"Find more categories…",false,this::chooseCategory),10);}
            }
            if(libraryGroups.length()>200)Ui.add(browseCategoryRail,Ui.button(this,"Find more category boxes…",false,this::chooseLibraryGroup),10);
            Ui.add(browseCategoryRail,Ui.text(this,"Hold a category for hide options.",11,Ui.MUTED,false),8); return;
        }
        Button all=Ui.button(this,"All categories",false,()->{category="";page=1;showBrowse();});all.setBackground(Ui.navBackground(this,category.isEmpty(),false));Ui.add(browseCategoryRail,all,6);
        // The local variable shadows the category field, so the field is reached through
        // this.category in this loop.
        for(int i=0;i<Math.min(categories.length(),200);i++){JSONObject category=categories.optJSONObject(i); if(category==null)continue;String id=category.optString("id"),name=category.optString("name","Category");
            Button button=Ui.button(this,name,false,()->{});button.setTextSize(12);button.setMaxLines(2);button.setEllipsize(TextUtils.TruncateAt.END);button.setBackground(Ui.navBackground(this,this.category.equals(id),false));
            if(this.category.equals(id))button.setTextColor(Ui.CYAN);PosterViews.actions(button,()->{this.category=id;page=1;showBrowse();},()->categoryActions(id,name,kindValue,source));Ui.add(browseCategoryRail,button,6);}
        if(categories.length()>200)Ui.add(browseCategoryRail,Ui.button(this,"Find more categories…",false,this::chooseCategory),10);Ui.add(browseCategoryRail,Ui.text(this,"Hold OK or Menu for category options.",11,Ui.MUTED,false),8);
    }

}
