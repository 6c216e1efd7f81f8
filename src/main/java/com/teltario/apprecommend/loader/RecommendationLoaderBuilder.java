/*
 * Collects optional filters through setters and turns them, in build, into a CursorLoader over the
 * provider's recommendAppGeneralFilter path: each filter that is set adds one condition, joined by
 * AND, with its values as bound arguments, and limit and offset are appended to the sort order.
 * Filters left unset add nothing, so a fresh builder asks for every row.
 */
package com.teltario.apprecommend.loader;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.net.Uri;
import android.text.TextUtils;

import com.teltario.apprecommend.provider.ProviderConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builds the loader of the recommended apps that are not on the device (the provider's general
 * filter), in rank order, narrowed by source, categories, packages and a title keyword. Column 1 of
 * its cursor is the package name.
 */
public class RecommendationLoaderBuilder {
    private final Context context;
    private int adSource = -1;
    private List<String> categories;
    private List<String> packageList;
    private String keyword;
    private int limit = -1;
    private int offset = -1;

    public RecommendationLoaderBuilder(Context context) {
        this.context = context;
    }

    /** -1 takes the apps of every source. */
    public void setAdSource(int adSource) {
        this.adSource = adSource;
    }

    public void setCategories(String[] categories) {
        this.categories = Arrays.asList(categories);
    }

    public void setCategory(String category) {
        this.categories = Collections.singletonList(category);
    }

    public void setPackageList(String[] packageList) {
        this.packageList = Arrays.asList(packageList);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    private static void in(List<String> where, List<String> args, String column, List<String> values) {
        if (values != null) {
            where.add(column + " IN (" + TextUtils.join(",", Collections.nCopies(values.size(), "?")) + ")");
            args.addAll(values);
        }
    }

    public Loader build() {
        List<String> where = new ArrayList<>();
        List<String> args = new ArrayList<>();
        // Source 0 is a real filter value; only negative sources skip the condition.
        if (adSource >= 0) {
            where.add("adSource=?");
            args.add(String.valueOf(adSource));
        }
        in(where, args, "rawCategory", categories);
        in(where, args, "packageName", packageList);
        if (keyword != null) {
            where.add("appTitle LIKE ?");
            // The keyword is wrapped in % on both sides so it matches anywhere in the title; % or
            // _ inside the keyword act as LIKE wildcards too.
            args.add("%" + keyword + "%");
        }
        String order = "adSource, rank";
        if (limit > 0 || offset > 0) {
            // The paging rides on the order text: limit 20 with offset 40 gives "adSource, rank
            // LIMIT 20 OFFSET 40"; an offset alone writes LIMIT -1, which SQLite reads as no
            // limit.
            order += " LIMIT " + (limit > 0 ? limit : -1) + (offset > 0 ? " OFFSET " + offset : "");
        }
        Uri uri = Uri.withAppendedPath(ProviderConfig.getBaseUri(context), "recommendAppGeneralFilter");
        return new CursorLoader(context, uri,
                new String[] { "_id", "packageName", "appTitle", "description", "rawCategory" },
                where.isEmpty() ? null : TextUtils.join(" AND ", where), args.toArray(new String[0]), order);
    }
}
