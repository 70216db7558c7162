/*
 * Holds the download configuration of one project, parsed from JSON, plus a static registry of
 * these configurations keyed by project ID. createAndFetch builds an empty instance and hands it
 * to a ConfigTask2. copy fills the optional sections, and append registers the instance so
 * getInstance can return it. The Mirror section drives host choice: each Unit is matched to a URL
 * by its ".key." tag, and its items are sorted by score from highest to lowest. pickIndex and
 * changeIndex return the first usable slot, and fail clears a slot so later picks skip it.
 */
package com.dev.downloader.model;

import android.text.TextUtils;

import com.dev.downloader.model.ConfigModel2.Mirror.Item;
import com.dev.downloader.model.ConfigModel2.Mirror.Unit;
import com.dev.downloader.task.ConfigTask2;
import com.dev.downloader.utils.LogUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigModel2 {

  /**
   * Created by the first append; getInstance and getAll return null until then.
   */
  private static HashMap<String, ConfigModel2> configs;


  // 上层对应的工程ID
  public String projectid;
  // 是否海外
  public short oversea;

  public String md5;
  public String etag;

  public FileSplit fileSplit;
  public Mirror mirror;
  public Removable removable;
  public Resolve resolve;
  public Report report;
  public MultiRange multiRange;

  public boolean useDefault = false;
  public boolean didStateCallback = false;

  private ConfigModel2(String projectid) {
    this.projectid = projectid;
  }

  /**
   * Each section is replaced only when its key is present, so an absent section keeps its earlier
   * value, which is null on a new instance. construct runs last, after all mirrors are in place.
   */
  public void copy(JSONObject jobject) {
    // parse split rule
    JSONObject fsRuleJson = jobject.optJSONObject("FileSplit");
    if (fsRuleJson != null) {
      fileSplit = new FileSplit();
      // A missing threshold reads as 0.
      fileSplit.threshold = fsRuleJson.optInt("threshold");
    }

    // parse mirror list
    Comparator<Item> comparator = new Comparator<Item>() {
      @Override
      public int compare(Item left, Item right) {
        // Sorts by score from highest to lowest; scores 10, 90 and 50 end up as 90, 50, 10.
        return right.score - left.score;
      }
    };

    JSONObject mirJson = jobject.optJSONObject("Mirror");
    if (mirJson != null) {
      mirror = new Mirror();
      mirror.units = new LinkedList<>();

      Iterator<String> iterator = mirJson.keys();
      while (iterator.hasNext()) {
        String key = iterator.next();
        // A key whose value is not an array is skipped and makes no Unit.
        JSONArray array = mirJson.optJSONArray(key);
        if (array == null) {
          continue;
        }

        Unit unit = new Unit();
        // The array has one slot per outer entry. An entry that is not an array leaves its slot
        // null.
        unit.items = new Mirror.Item[array.length()];
        for (int i = 0; i != array.length(); ++i) {
          JSONArray array1 = array.optJSONArray(i);
          if (array1 != null) {
            unit.items[i] = new Item();
            // Each entry is a pair of address and score, for example ["host", 80]. A missing score
            // reads as 0, and pick methods treat such an item as unusable.
            unit.items[i].address = array1.optString(0);
            unit.items[i].score = array1.optInt(1);
          }
        }
        if (unit.items.length > 0) {
          // Starts by counting every slot; fail lowers it as hosts are cleared.
          unit.validCnt = unit.items.length;
          Arrays.sort(unit.items, comparator);
        }

        // Wrapping the key in dots, for example "res" as ".res.", lets the pick methods match a
        // URL with a plain contains check.
        unit.tag = "." + key + ".";
        mirror.units.add(unit);

        // The "update" unit stays in units as well; updateUnit is a second reference to the same
        // object.
        if (TextUtils.equals("update", key)) {
          mirror.updateUnit = unit;
        }
      }
    }

    // parse removable
    JSONObject removeJson = jobject.optJSONObject("Removable");
    if (removeJson != null) {
      removable = new Removable();
      removable.enable = removeJson.optBoolean("enable");
      // A missing percent reads as NaN, because that is the optDouble default, while the missing
      // integer fields read as 0.
      removable.SlowCDNPercent = (float) removeJson.optDouble("SlowCDNPercent");
      removable.SlowCDNSpeed = removeJson.optInt("SlowCDNSpeed");
      removable.SlowCDNTime = removeJson.optInt("SlowCDNTime");
    }


    // parse resolve
    JSONObject reJson = jobject.optJSONObject("Resolve");
    if (reJson != null) {
      resolve = new Resolve();
      JSONArray updateArray = reJson.optJSONArray("update");
      if (updateArray != null) {
        resolve.update = new String[updateArray.length()];
        for (int i = 0; i != updateArray.length(); ++i) {
          resolve.update[i] = updateArray.optString(i);
        }
      }
      // Reuses the variable for the httpdns array. HttpDnsServiceModel2.update is called only when
      // that array exists.
      updateArray = reJson.optJSONArray("httpdns");
      if (updateArray != null) {
        resolve.httpdns = new String[updateArray.length()];
        for (int i = 0; i != updateArray.length(); ++i) {
          resolve.httpdns[i] = updateArray.optString(i);
        }
        // update dns service
        HttpDnsServiceModel2.update(oversea, resolve.httpdns);
      }
    }

    // report
    JSONObject rpJson = jobject.optJSONObject("Report");
    if (rpJson != null) {
      report = new Report();
      // Report is enabled by default when "enable" is missing, unlike Removable and MultiRange,
      // whose enable flags default to false.
      report.enable = rpJson.optBoolean("enable", true);
      report.url = rpJson.optString("url");
    }

    // multiRange
    JSONObject mrJson = jobject.optJSONObject("MultiRange");
    if (mrJson != null) {
      multiRange = new MultiRange();
      multiRange.enable = mrJson.optBoolean("enable");
    }

    construct();
  }

  // 去掉镜像地址中的协议前缀
  private void construct() {
    if (mirror != null) {
      for (Unit unit : mirror.units) {
        for (Item item : unit.items) {
          if (!TextUtils.isEmpty(item.address)) {
            item.address = item.address.replace("https://", "").replace("http://", "");
          }
        }
      }
    }

  }


  /**
   * Returns null for an empty ID, before any append, or for an unknown project.
   */
  public static ConfigModel2 getInstance(String projectId) {
    return ((configs == null || TextUtils.isEmpty(projectId)) ? null : configs.get(projectId));
  }

  public static Collection<ConfigModel2> getAll() {
    return (configs == null ? null : configs.values());
  }

  /**
   * Puts this instance under projectid and replaces any earlier config for that project.
   */
  public void append() {
    if (configs == null) {
      configs = new HashMap<>();
    }
    configs.put(projectid, this);
  }

  /**
   * retry is an index into the items of every unit whose tag the URL contains. Clearing the
   * address and score makes the pick methods skip that slot. validCnt drops only the first time a
   * slot is cleared; for example, failing slot 1 of three takes it from 3 to 2, and failing it
   * again changes nothing. The cached pickHighest result for the last changed array is then
   * dropped, so the next call recomputes it.
   */
  public void fail(String url, int retry) {
    if (TextUtils.isEmpty(url) || mirror == null) {
      return;
    }
    Item[] items = null;
    for (Unit unit : mirror.units) {
      if (url.contains(unit.tag) && unit.items != null && retry >= 0 && retry < unit.items.length) {
        if (unit.items[retry].address != null) {
          unit.items[retry].address = null;
          unit.items[retry].score = 0;
          unit.validCnt -= 1;
          items = unit.items;
        }
      }
    }
    if (tScoreMap != null && items != null) {
      tScoreMap.remove(items);
    }
  }


  public static ConfigModel2 createAndFetch(BaseModel model) {
    ConfigModel2 config = new ConfigModel2(model.projectid);
    config.fetch(model);
    return config;
  }

  /**
   * A null jobject makes this log the error and return null. An exception thrown from fetch
   * instead returns the instance that was already built.
   */
  public static ConfigModel2 createAndFetch(JSONObject jobject) {
    ConfigModel2 config = null;
    try {
      String projectid = jobject.optString("projectid");
      short oversea = (short) jobject.optInt("oversea", -1);
      String configurl = jobject.optString("configurl");
      String env = jobject.optString("env");
      config = new ConfigModel2(projectid);
      config.fetch(projectid, oversea, configurl, env);
    } catch (Exception e) {
      LogUtil.e("ConfigModel2", "createAndFetch error: " + e);
    }
    return config;
  }

  private void fetch(BaseModel model) {
    new ConfigTask2(this, model).start();
  }

  private void fetch(String projectid, short oversea, String configurl, String env) {
    new ConfigTask2(this, projectid, oversea, configurl, env).start();
  }

  // 根据url匹配镜像单元，选出可用的镜像下标
  public short pickIndex(String url, short index, MirrorBit bits) {
    if (TextUtils.isEmpty(url) || mirror == null) {
      return -1;
    }
    for (Unit unit : mirror.units) {
      if (url.contains(unit.tag) && unit.items != null && index >= 0 && index < unit.items.length) {
        return pickIndex(unit.items, index, unit.validCnt, bits);
      }
    }
    return -1;
  }

  /**
   * Unlike pickIndex, this takes the first unit with a matching tag whatever the index. index is
   * only checked for being negative.
   */
  public short changeIndex(String url, int index, MirrorBit bits) {
    if (TextUtils.isEmpty(url) || mirror == null) {
      return -1;
    }
    for (Unit unit : mirror.units) {
      if (url.contains(unit.tag) && unit.items != null) {
        return changeIndex(unit.items, index, unit.validCnt, bits);
      }
    }
    return -1;
  }

  /**
   * Returns the address with the scheme already stripped, or null when the slot was cleared by
   * fail.
   */
  public String pickHost(String url, int index) {
    if (TextUtils.isEmpty(url) || mirror == null) {
      return null;
    }
    for (Unit unit : mirror.units) {
      if (url.contains(unit.tag) && unit.items != null && index >= 0 && index < unit.items.length) {
        return unit.items[index].address;
      }
    }
    return null;
  }

  /**
   * Arrays use identity for equals and hashCode, so each Item[] instance has its own cached entry.
   */
  private static HashMap<Item[], Short> tScoreMap;

  /**
   * Since items are sorted by score from highest to lowest, the first slot with a positive score
   * and an address is the best usable one. For example, after fail clears slot 0 of scores 90, 50,
   * 10, the answer is 1. The result, including -1 when no slot is usable, is cached until fail
   * removes it. A single-item array returns 0 without checking it.
   */
  public static short pickHighest(Item[] items) {
    if (items == null || items.length == 0) {
      return -1;
    }
    if (1 == items.length) {
      return 0;
    }
    if (tScoreMap == null) {
      tScoreMap = new HashMap<>();
    }
    Short first = tScoreMap.get(items);
    if (first == null) {
      first = 0;
      for (Item item : items) {
        if (item.score > 0 && !TextUtils.isEmpty(item.address)) {
          break;
        }
        first = (short) (first + 1);
      }
      if (first >= items.length) {
        first = -1;
      }
      tScoreMap.put(items, first);
    }
    return first;
  }


  // index处可用则直接返回，否则从头查找第一个可用的镜像
  private static short pickIndex(Item[] items, short index, int validCnt, MirrorBit bits) {
    if (items == null) {
      LogUtil.e("Mirror", "invalid mirror item");
      return -1;
    }
    if (validCnt <= 0) {
      return -1;
    }
    if (index >= items.length || index < 0) {
      return -1;
    }
    if (!TextUtils.isEmpty(items[index].address) && items[index].score > 0) {
      return index;
    } else {
      return changeIndex(items, index, validCnt, bits);
    }
  }

  /**
   * Scans from slot 0, not from index, and skips slots whose bit is set in bits, slots with no
   * address and slots with a score of 0 or less. For example, with scores 90, 50, 10 and bit 0
   * set, it returns 1. It returns -1 when every slot is skipped.
   */
  private static short changeIndex(Item[] items, int index, int validCnt, MirrorBit bits) {
    if (items == null) {
      LogUtil.e("Mirror", "invalid mirror item");
      return -1;
    }
    if (validCnt <= 0) {
      return -1;
    }
    if (index < 0) {
      return -1;
    }
    short i = 0;
    for (; i < items.length; ++i) {
      if ((bits != null && bits.get(i))
          || TextUtils.isEmpty(items[i].address)
          || items[i].score <= 0) {
        continue;
      } else {

        break;
      }
    }
    return i >= items.length ? -1 : i;
  }


  /**
   * threshold is read from JSON as an int and stored widened to a long.
   */
  public static final class FileSplit {

    public long threshold;
  }

  public static final class MultiRange {

    public boolean enable;
  }

  public static final class Mirror {

    public List<Unit> units;
    public Unit updateUnit;

    public static final class Item {

      public String address;
      public int score;
    }

    /**
     * tag is "." plus the JSON key plus ".". validCnt starts at the number of slots and drops by
     * one for each slot that fail clears.
     */
    public static final class Unit {

      public Item[] items;
      public String tag;
      public int validCnt = 0;
    }
  }

  public static final class Report {

    public boolean enable;
    public String url;
  }

  /**
   * Fields are copied from the JSON keys of the same names; a missing percent is NaN and missing
   * integers are 0.
   */
  public static final class Removable {

    public boolean enable;
    public float SlowCDNPercent;
    public int SlowCDNSpeed;
    public int SlowCDNTime;
  }

  public static final class Resolve {

    public String[] update;
    public String[] httpdns;
  }

  /**
   * True when there is no Resolve section, no httpdns array, or an empty one.
   */
  public boolean isHttpDnsResolveEmpty() {
    return (resolve == null ||
        resolve.httpdns == null ||
        resolve.httpdns.length <= 0);
  }
}
