// STAND-IN for libPresentation, the app's native engine, which is not available here.
// It implements every native method that com.pririvio.mnl.PresentationWrapperJNI and
// com.pririvio.mnl.AndroidScenario declare, following ../shared/stand-ins.md and the Java callers:
// local experiments are folders with a key=value .exp file, packages are zip files, runs are the
// files of data/<experiment folder>/. The scenario engine is a plain stand-in that writes one run
// file per scenario. Built with g++ by the README's command; see README.
#include <jni.h>

#include <sys/stat.h>

#include <algorithm>
#include <cstring>
#include <cstdio>
#include <ctime>
#include <filesystem>
#include <fstream>
#include <map>
#include <sstream>
#include <stdexcept>
#include <string>
#include <vector>

namespace fs = std::filesystem;
using std::string;
using std::vector;

// ---------------------------------------------------------------------------------------------
// Helpers

static string cs(JNIEnv* env, jstring s) {
  if (!s) return "";
  const char* c = env->GetStringUTFChars(s, nullptr);
  string r(c);
  env->ReleaseStringUTFChars(s, c);
  return r;
}

static jstring js(JNIEnv* env, const string& s) { return env->NewStringUTF(s.c_str()); }

static void throwJava(JNIEnv* env, const string& msg) {
  if (env->ExceptionCheck()) return;
  env->ThrowNew(env->FindClass("java/lang/RuntimeException"), msg.c_str());
}

static long long now() { return (long long)time(nullptr); }

static string trim(const string& s) {
  size_t a = s.find_first_not_of(" \t\r\n"), b = s.find_last_not_of(" \t\r\n");
  return a == string::npos ? "" : s.substr(a, b - a + 1);
}

static string readText(const string& path) {
  std::ifstream in(path, std::ios::binary);
  std::stringstream ss;
  ss << in.rdbuf();
  return ss.str();
}

static void writeText(const string& path, const string& text) {
  std::ofstream out(path, std::ios::binary | std::ios::trunc);
  out << text;
}

// key=value lines, keys repeatable; '#' starts a comment line
typedef std::map<string, vector<string>> KeyValues;

static KeyValues readKeyValues(const string& path) {
  KeyValues kv;
  std::istringstream in(readText(path));
  string line;
  while (std::getline(in, line)) {
    line = trim(line);
    size_t eq = line.find('=');
    if (line.empty() || line[0] == '#' || eq == string::npos) continue;
    kv[trim(line.substr(0, eq))].push_back(trim(line.substr(eq + 1)));
  }
  return kv;
}

static string first(const KeyValues& kv, const string& key, const string& def = "") {
  auto it = kv.find(key);
  return it == kv.end() || it->second.empty() ? def : it->second[0];
}

static long long toLong(const string& s, long long def = 0) {
  try { return s.empty() ? def : std::stoll(s); } catch (...) { return def; }
}

static string jsonQuote(const string& s) {
  string r = "\"";
  for (unsigned char c : s) {
    switch (c) {
      case '"': r += "\\\""; break;
      case '\\': r += "\\\\"; break;
      case '\n': r += "\\n"; break;
      case '\r': r += "\\r"; break;
      case '\t': r += "\\t"; break;
      default:
        if (c < 0x20) { char b[8]; snprintf(b, sizeof b, "\\u%04x", c); r += b; }
        else r += (char)c;
    }
  }
  return r + "\"";
}

static string errorJson(int code, const string& text) {
  return "{\"error_code\":" + std::to_string(code) + ",\"error_description\":" + jsonQuote(text) + "}";
}

static const char* B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static string base64Encode(const string& in) {
  string out;
  int val = 0, bits = -6;
  for (unsigned char c : in) {
    val = (val << 8) + c; bits += 8;
    while (bits >= 0) { out += B64[(val >> bits) & 0x3F]; bits -= 6; }
  }
  if (bits > -6) out += B64[((val << 8) >> (bits + 8)) & 0x3F];
  while (out.size() % 4) out += '=';
  return out;
}

static string base64Decode(const string& in) {
  string out;
  int val = 0, bits = -8;
  for (unsigned char c : in) {
    const char* p = c ? strchr(B64, c) : nullptr;
    if (!p) continue;  // padding, line breaks
    val = (val << 6) + (int)(p - B64); bits += 6;
    if (bits >= 0) { out += (char)((val >> bits) & 0xFF); bits -= 8; }
  }
  return out;
}

// org.json through JNI: the answers of the servers and the API caller's request are JSON
static jobject jsonParse(JNIEnv* env, const string& text) {
  jclass c = env->FindClass("org/json/JSONObject");
  jobject o = env->NewObject(c, env->GetMethodID(c, "<init>", "(Ljava/lang/String;)V"), js(env, text));
  if (env->ExceptionCheck()) { env->ExceptionClear(); return nullptr; }
  return o;
}

static bool jsonHas(JNIEnv* env, jobject o, const char* key) {
  if (!o) return false;
  jclass c = env->GetObjectClass(o);
  return env->CallBooleanMethod(o, env->GetMethodID(c, "has", "(Ljava/lang/String;)Z"), js(env, key));
}

static string jsonStr(JNIEnv* env, jobject o, const char* key, const string& def = "") {
  if (!jsonHas(env, o, key)) return def;
  jclass c = env->GetObjectClass(o);
  jstring s = (jstring)env->CallObjectMethod(o, env->GetMethodID(c, "optString", "(Ljava/lang/String;)Ljava/lang/String;"), js(env, key));
  return cs(env, s);
}

static long long jsonLong(JNIEnv* env, jobject o, const char* key, long long def) {
  if (!o) return def;
  jclass c = env->GetObjectClass(o);
  return env->CallLongMethod(o, env->GetMethodID(c, "optLong", "(Ljava/lang/String;J)J"), js(env, key), (jlong)def);
}

static bool jsonBool(JNIEnv* env, jobject o, const char* key, bool def) {
  if (!o) return def;
  jclass c = env->GetObjectClass(o);
  return env->CallBooleanMethod(o, env->GetMethodID(c, "optBoolean", "(Ljava/lang/String;Z)Z"), js(env, key), (jboolean)def);
}

static vector<string> jsonStrings(JNIEnv* env, jobject o, const char* key) {
  vector<string> r;
  if (!o) return r;
  jclass c = env->GetObjectClass(o);
  jobject a = env->CallObjectMethod(o, env->GetMethodID(c, "optJSONArray", "(Ljava/lang/String;)Lorg/json/JSONArray;"), js(env, key));
  if (!a) return r;
  jclass ac = env->GetObjectClass(a);
  jint n = env->CallIntMethod(a, env->GetMethodID(ac, "length", "()I"));
  jmethodID get = env->GetMethodID(ac, "optString", "(I)Ljava/lang/String;");
  for (jint i = 0; i < n; i++) r.push_back(cs(env, (jstring)env->CallObjectMethod(a, get, i)));
  return r;
}

static jobject newFile(JNIEnv* env, const string& path) {
  jclass c = env->FindClass("java/io/File");
  return env->NewObject(c, env->GetMethodID(c, "<init>", "(Ljava/lang/String;)V"), js(env, path));
}

// Unpacks a zip file with java.util.zip; an entry that would leave dest is refused
static bool unzip(JNIEnv* env, const string& zip, const string& dest) {
  jclass fisC = env->FindClass("java/io/FileInputStream");
  jobject fis = env->NewObject(fisC, env->GetMethodID(fisC, "<init>", "(Ljava/lang/String;)V"), js(env, zip));
  if (env->ExceptionCheck()) return false;
  jclass zisC = env->FindClass("java/util/zip/ZipInputStream");
  jobject zis = env->NewObject(zisC, env->GetMethodID(zisC, "<init>", "(Ljava/io/InputStream;)V"), fis);
  jmethodID next = env->GetMethodID(zisC, "getNextEntry", "()Ljava/util/zip/ZipEntry;");
  jmethodID read = env->GetMethodID(zisC, "read", "([BII)I");
  jclass zeC = env->FindClass("java/util/zip/ZipEntry");
  jmethodID getName = env->GetMethodID(zeC, "getName", "()Ljava/lang/String;");
  jmethodID isDir = env->GetMethodID(zeC, "isDirectory", "()Z");
  jbyteArray buf = env->NewByteArray(8192);
  jbyte bytes[8192];
  bool ok = true;
  while (true) {
    jobject entry = env->CallObjectMethod(zis, next);
    if (env->ExceptionCheck()) { ok = false; break; }
    if (!entry) break;
    string name = cs(env, (jstring)env->CallObjectMethod(entry, getName));
    if (name.find("..") != string::npos || name.empty() || name[0] == '/') { ok = false; break; }
    fs::path target = fs::path(dest) / name;
    if (env->CallBooleanMethod(entry, isDir)) { fs::create_directories(target); continue; }
    fs::create_directories(target.parent_path());
    std::ofstream out(target, std::ios::binary | std::ios::trunc);
    jint n;
    while ((n = env->CallIntMethod(zis, read, buf, 0, 8192)) > 0) {
      env->GetByteArrayRegion(buf, 0, n, bytes);
      out.write((const char*)bytes, n);
    }
    if (env->ExceptionCheck()) { ok = false; break; }
    env->DeleteLocalRef(entry);
  }
  if (env->ExceptionCheck()) env->ExceptionClear();
  env->CallVoidMethod(zis, env->GetMethodID(zisC, "close", "()V"));
  if (env->ExceptionCheck()) env->ExceptionClear();
  return ok;
}

// ---------------------------------------------------------------------------------------------
// Value objects

enum { NO_LICENSE = 0, BEFORE = 1, CURRENT = 2, EXPIRED = 3 };
enum { NOT_USED = 0, HIDDEN = 1, EDIT = 2 };

struct SearchResultData {
  string packageId, experimentId, experimentName, version, author;
  jlong groupId = 0;
  bool hasDataGroupId = false;
  jint startTime = 0, endTime = 0;
  bool requiresPassword = false;
  jlong licenseWebItemExptId = 0, dataGroupId = -1;
  string assignedSubjectId, localPath, remotePath, activationId;
};

struct RunInfo {
  string display_string;
  bool exported = false;
  string filename;
  jlong local_timestamp = 0;
  bool uploaded = false;
};

struct RequestData {
  jint method = 1;  // POST
  string url, token, contentType, textBody, filePath;
  bool sendRequest = true;
};

struct RunParams {
  string subjectId;
  jint configurationIndex = 0, scenarioIndex = 0;
  vector<string> args;
  bool allowPause = true;
};

struct MobileApiResult {
  bool succeeded = false;
  string results;
  vector<string> outputFiles;
};

struct SearchParams {
  jlong groupId = -1;
  string guid;
  bool isPackageId = false;
  string password;
};

// ---------------------------------------------------------------------------------------------
// The app's data

struct Entry {
  string folder, exp, name, author, id;
  bool package = false;
  string packageDir, packageId, activationId, subjectId;
  jlong groupId = 0, dataGroupId = -1, webId = 0;
  bool hasDataGroupId = false, refused = false;
  long long startTime = 0, endTime = 0, lastCheck = 0;
  int subjectIdType = NOT_USED, lastConfiguration = 0;
};

struct Experiment {
  bool loaded = false;
  int index = -1;
  string folder, exp, name, version, author, id, touchQuit;
  int subjectIdType = NOT_USED;
  vector<string> configurations;
  vector<std::pair<string, string>> scenarios;  // name, absolute file
};

struct RunState {
  bool active = false, done = false, needDownload = false, downloadTried = false;
  bool needCheck = false, licenseChecked = false, ready = false;
  SearchParams search;
  string scenario, configuration, subjectId;
  bool hasSubjectId = false, allowPause = true;
  vector<string> args;
  int index = -1;
  RunParams params;
  MobileApiResult result;
};

static const string SERVER = "https://experiments.example";
static string g_documents, g_files, g_cache;

struct PresentationMobileData;
// The engine's own copy of the experiment a scenario runs and of the documents folder its runs
// go to: freeing the data object that loaded it does not take it from a running scenario.
struct Loaded {
  const PresentationMobileData* owner = nullptr;
  Experiment experiment;
  string documents;
};
static Loaded g_loaded;

static string logFolderOf(const string& documents, const string& folder) {
  string dir = documents + "/data/" + fs::path(folder).filename().string() + "/";
  fs::create_directories(dir);
  return dir;
}

static int subjectIdType(const string& s) {
  return s == "EDIT" ? EDIT : s == "HIDDEN" ? HIDDEN : NOT_USED;
}

static string firstExp(const string& folder) {
  vector<string> exps;
  std::error_code ec;
  for (auto& f : fs::directory_iterator(folder, ec))
    if (f.is_regular_file() && f.path().extension() == ".exp") exps.push_back(f.path().string());
  std::sort(exps.begin(), exps.end());
  return exps.empty() ? "" : exps[0];
}

static vector<string> sortedDirs(const string& folder) {
  vector<string> dirs;
  std::error_code ec;
  for (auto& f : fs::directory_iterator(folder, ec))
    if (f.is_directory()) dirs.push_back(f.path().string());
  std::sort(dirs.begin(), dirs.end());
  return dirs;
}

struct PresentationMobileData {
  string documents, files, cache;
  vector<Entry> list;
  Experiment experiment;
  RunState run;
  vector<string> lastZipped;

  string settingsPath() const { return files + "/experiment_settings"; }
  string licensePath() const { return files + "/app_license"; }

  Entry& entry(int i) {
    if (i < 0 || i >= (int)list.size()) throw std::runtime_error("No experiment at position " + std::to_string(i) + ".");
    return list[i];
  }

  // --- installed experiments

  void refresh() {
    list.clear();
    for (auto& dir : sortedDirs(documents + "/experiments")) {
      Entry e;
      e.folder = dir;
      e.exp = firstExp(dir);
      if (e.exp.empty()) continue;
      list.push_back(e);
    }
    for (auto& dir : sortedDirs(files + "/packages")) {
      KeyValues info = readKeyValues(dir + "/package.info");
      for (auto& sub : sortedDirs(dir)) {
        Entry e;
        e.package = true;
        e.packageDir = dir;
        e.folder = sub;
        e.exp = firstExp(sub);
        if (e.exp.empty()) continue;
        e.packageId = first(info, "packageId");
        e.activationId = first(info, "activationId");
        e.groupId = toLong(first(info, "groupId"));
        e.webId = toLong(first(info, "licenseWebItemExptId"));
        e.hasDataGroupId = first(info, "hasDataGroupId") == "1";
        e.dataGroupId = toLong(first(info, "dataGroupId"), -1);
        e.startTime = toLong(first(info, "startTime"));
        e.endTime = toLong(first(info, "endTime"));
        e.lastCheck = toLong(first(info, "lastCheck"));
        e.refused = first(info, "refused") == "1";
        e.subjectId = first(info, "assignedSubjectId");
        list.push_back(e);
        break;
      }
    }
    KeyValues settings = readKeyValues(settingsPath());
    for (auto& e : list) {
      KeyValues exp = readKeyValues(e.exp);
      e.name = first(exp, "name", fs::path(e.folder).filename().string());
      e.author = first(exp, "author");
      e.id = first(exp, "id");
      e.subjectIdType = subjectIdType(first(exp, "subject_id"));
      auto s = settings.find(e.exp);
      if (s != settings.end()) {
        for (auto& v : s->second) {
          size_t tab = v.find('\t');
          e.lastConfiguration = (int)toLong(v.substr(0, tab));
          e.subjectId = tab == string::npos ? "" : v.substr(tab + 1);
        }
      }
    }
  }

  void saveSettings() {
    string text;
    for (auto& e : list)
      text += e.exp + "=" + std::to_string(e.lastConfiguration) + "\t" + e.subjectId + "\n";
    writeText(settingsPath(), text);
  }

  void savePackageInfo(const Entry& e) {
    KeyValues info = readKeyValues(e.packageDir + "/package.info");
    info["lastCheck"] = {std::to_string(e.lastCheck)};
    info["refused"] = {e.refused ? "1" : "0"};
    string text;
    for (auto& kv : info)
      for (auto& v : kv.second) text += kv.first + "=" + v + "\n";
    writeText(e.packageDir + "/package.info", text);
  }

  int status(int i) {
    Entry& e = entry(i);
    if (!e.package) return CURRENT;
    if (e.refused) return NO_LICENSE;
    long long t = now();
    if (t < e.startTime) return BEFORE;
    if (e.endTime != 0 && t > e.endTime) return EXPIRED;
    return CURRENT;
  }

  bool checkDue(int i) {
    Entry& e = entry(i);
    return e.package && now() - e.lastCheck > 24 * 3600;
  }

  string localFilename(int i) {
    Entry& e = entry(i);
    fs::path exp(e.exp);
    return (exp.parent_path().filename() / exp.filename()).string();
  }

  void addExperiment(JNIEnv* env, SearchResultData* sr, const string& zip) {
    if (!sr) throw std::runtime_error("No experiment to add.");
    string dir = files + "/packages/" + std::to_string(sr->licenseWebItemExptId);
    fs::remove_all(dir);
    fs::create_directories(dir);
    if (!unzip(env, zip, dir)) {
      fs::remove_all(dir);
      throw std::runtime_error("The experiment package " + zip + " could not be unpacked.");
    }
    std::ostringstream o;
    o << "packageId=" << sr->packageId << "\nexperimentId=" << sr->experimentId
      << "\nexperimentName=" << sr->experimentName << "\nversion=" << sr->version
      << "\nauthor=" << sr->author << "\ngroupId=" << sr->groupId
      << "\nhasDataGroupId=" << (sr->hasDataGroupId ? 1 : 0) << "\ndataGroupId=" << sr->dataGroupId
      << "\nstartTime=" << sr->startTime << "\nendTime=" << sr->endTime
      << "\nlicenseWebItemExptId=" << sr->licenseWebItemExptId
      << "\nassignedSubjectId=" << sr->assignedSubjectId << "\nactivationId=" << sr->activationId
      << "\nlastCheck=" << now() << "\nrefused=0\n";
    writeText(dir + "/package.info", o.str());
    refresh();
  }

  bool isInstalled(SearchResultData* sr) {
    for (auto& e : list)
      if (sr && e.package && e.packageId == sr->packageId) return true;
    return false;
  }

  void remove(int i) {
    Entry& e = entry(i);
    if (!e.package) throw std::runtime_error(e.name + " is not removable.");
    fs::remove_all(e.packageDir);
    refresh();
  }

  // --- the loaded experiment

  void load(int i) {
    Entry& e = entry(i);
    Experiment x;
    x.index = i;
    x.folder = e.folder;
    x.exp = e.exp;
    std::ifstream in(e.exp);
    if (!in) throw std::runtime_error("Unable to open " + e.exp + ".");
    string line, warning;
    int number = 0;
    while (std::getline(in, line)) {
      number++;
      line = trim(line);
      if (line.empty() || line[0] == '#') continue;
      size_t eq = line.find('=');
      if (eq == string::npos)
        throw std::runtime_error("Error in " + e.exp + ", line " + std::to_string(number) + ": expected key=value.");
      string key = trim(line.substr(0, eq)), value = trim(line.substr(eq + 1));
      if (key == "name") x.name = value;
      else if (key == "version") x.version = value;
      else if (key == "author") x.author = value;
      else if (key == "id") x.id = value;
      else if (key == "touch_quit") x.touchQuit = value;
      else if (key == "subject_id") {
        x.subjectIdType = subjectIdType(value);
        if (value != "EDIT" && value != "HIDDEN" && value != "NOT_USED")
          warning += "Warning: unknown subject_id mode " + value + " in " + e.exp + ". ";
      } else if (key == "configuration") x.configurations.push_back(value);
      else if (key == "scenario") {
        size_t semi = value.find(';');
        if (semi == string::npos)
          throw std::runtime_error("Error in " + e.exp + ", line " + std::to_string(number) + ": a scenario needs Name;file.");
        string file = (fs::path(e.folder) / trim(value.substr(semi + 1))).string();
        if (!fs::exists(file)) warning += "Warning: scenario file " + file + " was not found. ";
        x.scenarios.push_back({trim(value.substr(0, semi)), file});
      } else
        warning += "Warning: unknown key " + key + " in " + e.exp + ". ";
    }
    if (x.name.empty()) x.name = e.name;
    x.loaded = true;
    experiment = x;
    g_loaded = {this, x, documents};
    if (!warning.empty()) throw std::runtime_error(trim(warning));
  }

  void unload() {
    experiment = Experiment();
    if (g_loaded.owner == this) g_loaded = Loaded();
  }

  Experiment& loaded() {
    if (!experiment.loaded) throw std::runtime_error("No experiment is loaded.");
    return experiment;
  }

  // --- runs of the loaded experiment

  string logFolder() { return logFolderOf(documents, loaded().folder); }

  string statePath() { return logFolder() + ".runstate"; }

  vector<RunInfo> runs() {
    string dir = logFolder();
    KeyValues state = readKeyValues(statePath());
    vector<RunInfo> r;
    std::error_code ec;
    for (auto& f : fs::directory_iterator(dir, ec)) {
      string name = f.path().filename().string();
      if (!f.is_regular_file() || name == ".runstate") continue;
      RunInfo info;
      info.filename = name;
      info.display_string = name;
      struct stat st;
      info.local_timestamp = stat(f.path().c_str(), &st) == 0 ? (jlong)st.st_mtime : 0;
      string flags = first(state, name, "00");
      info.exported = flags.size() > 0 && flags[0] == '1';
      info.uploaded = flags.size() > 1 && flags[1] == '1';
      r.push_back(info);
    }
    std::sort(r.begin(), r.end(), [](const RunInfo& a, const RunInfo& b) {
      return a.local_timestamp != b.local_timestamp ? a.local_timestamp < b.local_timestamp : a.filename < b.filename;
    });
    return r;
  }

  void saveRuns(const vector<RunInfo>& r) {
    string text;
    for (auto& i : r) text += i.filename + "=" + (i.exported ? "1" : "0") + (i.uploaded ? "1" : "0") + "\n";
    writeText(statePath(), text);
  }

  void zip(JNIEnv* env, const string& out, bool unexportedOnly) {
    string staging = (cache.empty() ? files : cache) + "/zip_staging";
    fs::remove_all(staging);
    fs::create_directories(staging);
    lastZipped.clear();
    for (auto& r : runs()) {
      if (unexportedOnly && r.exported) continue;
      fs::copy_file(logFolder() + r.filename, staging + "/" + r.filename);
      lastZipped.push_back(r.filename);
    }
    jclass utils = env->FindClass("com/pririvio/mnl/Utils");
    env->CallStaticVoidMethod(utils, env->GetStaticMethodID(utils, "writeZipFile", "(Ljava/io/File;Ljava/io/File;)V"),
                              newFile(env, staging), newFile(env, out));
    fs::remove_all(staging);
  }

  void setFlags(const vector<string>& names, int flag) {
    vector<RunInfo> r = runs();
    for (auto& i : r)
      if (std::find(names.begin(), names.end(), i.filename) != names.end()) (flag == 0 ? i.exported : i.uploaded) = true;
    saveRuns(r);
  }

  template <class Pred> void deleteRuns(Pred pred) {
    vector<RunInfo> kept;
    for (auto& i : runs()) {
      if (pred(i)) fs::remove(logFolder() + i.filename);
      else kept.push_back(i);
    }
    saveRuns(kept);
  }

  // --- API run state (LaunchDialogActivity)

  void finishWith(int code, const string& text) {
    run.done = true;
    run.ready = false;
    run.result = MobileApiResult();
    run.result.results = errorJson(code, text);
  }

  void resolve() {
    refresh();
    run.index = -1;
    for (int i = 0; i < (int)list.size(); i++) {
      Entry& e = list[i];
      bool idMatch = run.search.isPackageId ? e.packageId == run.search.guid : e.id == run.search.guid;
      if (idMatch && (run.search.groupId < 0 || run.search.groupId == e.groupId)) { run.index = i; break; }
    }
    if (run.index < 0) {
      if (run.downloadTried) finishWith(104, "The specified experiment was not found on the device.");
      else run.needDownload = true;
      return;
    }
    if (checkDue(run.index) && !run.licenseChecked) { run.needCheck = true; return; }
    int st = status(run.index);
    if (st == BEFORE) { finishWith(107, "The experiment's license period has not started yet."); return; }
    if (st != CURRENT) { finishWith(107, "The experiment does not have a valid license."); return; }
    try { load(run.index); } catch (std::exception& ex) {
      if (string(ex.what()).find("Warning") == string::npos) { finishWith(102, ex.what()); return; }
    }
    RunParams p;
    p.scenarioIndex = -1;
    for (int i = 0; i < (int)experiment.scenarios.size(); i++)
      if (run.scenario.empty() || experiment.scenarios[i].first == run.scenario) { p.scenarioIndex = i; break; }
    if (p.scenarioIndex < 0) { finishWith(102, "Unable to find scenario " + run.scenario + "."); return; }
    for (int i = 0; i < (int)experiment.configurations.size(); i++)
      if (experiment.configurations[i] == run.configuration) p.configurationIndex = i;
    p.subjectId = run.hasSubjectId ? run.subjectId : list[run.index].subjectId;
    p.args = run.args;
    p.allowPause = run.allowPause;
    run.params = p;
    run.ready = true;
  }

  void initializeRunState(JNIEnv* env, const string& input) {
    run = RunState();
    run.active = true;
    jobject o = jsonParse(env, input);
    run.search.isPackageId = jsonHas(env, o, "package_id");
    run.search.guid = jsonStr(env, o, run.search.isPackageId ? "package_id" : "experiment_id");
    if (!o || run.search.guid.empty()) { finishWith(102, "The request names no experiment_id or package_id."); return; }
    run.search.groupId = jsonLong(env, o, "group_id", -1);
    run.search.password = jsonStr(env, o, "password");
    run.scenario = jsonStr(env, o, "scenario");
    run.configuration = jsonStr(env, o, "configuration");
    run.hasSubjectId = jsonHas(env, o, "subject_id");
    run.subjectId = jsonStr(env, o, "subject_id");
    run.args = jsonStrings(env, o, "args");
    run.allowPause = jsonBool(env, o, "allow_pause", true);
    resolve();
  }

  MobileApiResult result() {
    if (run.done) return run.result;
    MobileApiResult r;
    r.results = run.needCheck && !run.licenseChecked ? errorJson(108, "User cancelled license check process.")
                                                     : errorJson(105, "User cancelled experiment download process.");
    return r;
  }

  // --- app licence (Settings tab)

  bool licenseActive() { return first(readKeyValues(licensePath()), "active") == "1"; }

  RequestData licenseRequest(const string& path, const string& body) {
    RequestData r;
    r.url = SERVER + path;
    r.contentType = "application/json";
    r.textBody = body;
    return r;
  }
};

// ---------------------------------------------------------------------------------------------
// JNI entry points

#define J(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_pririvio_mnl_PresentationWrapperJNI_##name
#define PMD(p) (*(PresentationMobileData*)(p))
#define GUARD(stmt) try { stmt; } catch (std::exception& ex) { throwJava(env, ex.what()); }
#define GUARDR(stmt, def) try { stmt; } catch (std::exception& ex) { throwJava(env, ex.what()); return def; }

// one field of a value object: NAME is the JNI-escaped name ('_' written as '_1')
#define STR_FIELD(T, NAME, F) \
  J(jstring, T##_1##NAME##_1get)(JNIEnv* env, jclass, jlong p, jobject) { return js(env, ((T*)p)->F); } \
  J(void, T##_1##NAME##_1set)(JNIEnv* env, jclass, jlong p, jobject, jstring v) { ((T*)p)->F = cs(env, v); }
#define VAL_FIELD(T, NAME, F, JT) \
  J(JT, T##_1##NAME##_1get)(JNIEnv*, jclass, jlong p, jobject) { return (JT)((T*)p)->F; } \
  J(void, T##_1##NAME##_1set)(JNIEnv*, jclass, jlong p, jobject, JT v) { ((T*)p)->F = v; }
#define NEW_DELETE(T) \
  J(jlong, new_1##T)(JNIEnv*, jclass) { return (jlong) new T(); } \
  J(void, delete_1##T)(JNIEnv*, jclass, jlong p) { delete (T*)p; }

NEW_DELETE(SearchResultData)
STR_FIELD(SearchResultData, packageId, packageId)
STR_FIELD(SearchResultData, experimentId, experimentId)
STR_FIELD(SearchResultData, experimentName, experimentName)
STR_FIELD(SearchResultData, version, version)
STR_FIELD(SearchResultData, author, author)
VAL_FIELD(SearchResultData, groupId, groupId, jlong)
VAL_FIELD(SearchResultData, hasDataGroupId, hasDataGroupId, jboolean)
VAL_FIELD(SearchResultData, startTime, startTime, jint)
VAL_FIELD(SearchResultData, endTime, endTime, jint)
VAL_FIELD(SearchResultData, requiresPassword, requiresPassword, jboolean)
VAL_FIELD(SearchResultData, licenseWebItemExptId, licenseWebItemExptId, jlong)
VAL_FIELD(SearchResultData, dataGroupId, dataGroupId, jlong)
STR_FIELD(SearchResultData, assignedSubjectId, assignedSubjectId)
STR_FIELD(SearchResultData, localPath, localPath)
STR_FIELD(SearchResultData, remotePath, remotePath)
STR_FIELD(SearchResultData, activationId, activationId)

NEW_DELETE(RunInfo)
STR_FIELD(RunInfo, display_1string, display_string)
VAL_FIELD(RunInfo, exported, exported, jboolean)
STR_FIELD(RunInfo, filename, filename)
VAL_FIELD(RunInfo, local_1timestamp, local_timestamp, jlong)
VAL_FIELD(RunInfo, uploaded, uploaded, jboolean)

NEW_DELETE(RequestData)
VAL_FIELD(RequestData, method, method, jint)
STR_FIELD(RequestData, url, url)
STR_FIELD(RequestData, token, token)
STR_FIELD(RequestData, contentType, contentType)
STR_FIELD(RequestData, textBody, textBody)
STR_FIELD(RequestData, filePath, filePath)
VAL_FIELD(RequestData, sendRequest, sendRequest, jboolean)

NEW_DELETE(RunParams)
STR_FIELD(RunParams, subjectId, subjectId)
VAL_FIELD(RunParams, configurationIndex, configurationIndex, jint)
VAL_FIELD(RunParams, scenarioIndex, scenarioIndex, jint)
VAL_FIELD(RunParams, allowPause, allowPause, jboolean)
J(jlong, RunParams_1args_1get)(JNIEnv*, jclass, jlong p, jobject) { return (jlong) & ((RunParams*)p)->args; }
J(void, RunParams_1args_1set)(JNIEnv*, jclass, jlong p, jobject, jlong v, jobject) {
  ((RunParams*)p)->args = v ? *(vector<string>*)v : vector<string>();
}

NEW_DELETE(MobileApiResult)
VAL_FIELD(MobileApiResult, succeeded, succeeded, jboolean)
STR_FIELD(MobileApiResult, results, results)
J(jlong, MobileApiResult_1outputFiles_1get)(JNIEnv*, jclass, jlong p, jobject) { return (jlong) & ((MobileApiResult*)p)->outputFiles; }
J(void, MobileApiResult_1outputFiles_1set)(JNIEnv*, jclass, jlong p, jobject, jlong v, jobject) {
  ((MobileApiResult*)p)->outputFiles = v ? *(vector<string>*)v : vector<string>();
}

NEW_DELETE(SearchParams)
J(jlong, SearchParams_1groupId_1get)(JNIEnv*, jclass, jlong p, jobject) { return ((SearchParams*)p)->groupId; }
J(jstring, SearchParams_1guid_1get)(JNIEnv* env, jclass, jlong p, jobject) { return js(env, ((SearchParams*)p)->guid); }
J(jboolean, SearchParams_1isPackageId_1get)(JNIEnv*, jclass, jlong p, jobject) { return ((SearchParams*)p)->isPackageId; }
J(jstring, SearchParams_1password_1get)(JNIEnv* env, jclass, jlong p, jobject) { return js(env, ((SearchParams*)p)->password); }

// std::vector wrappers: V is the Java name, T the element, TO/FROM convert to and from Java
#define VECTOR(V, T, JT, TO, FROM) \
  typedef vector<T> V; \
  static void V##_range(JNIEnv* env, V* v, jint i, bool end) { \
    if (i < 0 || i > (jint)v->size() || (!end && i == (jint)v->size())) throw std::out_of_range("vector index out of range"); } \
  J(void, delete_1##V)(JNIEnv*, jclass, jlong p) { delete (V*)p; } \
  J(jlong, new_1##V##_1_1SWIG_10)(JNIEnv*, jclass) { return (jlong) new V(); } \
  J(jlong, new_1##V##_1_1SWIG_11)(JNIEnv*, jclass, jlong p, jobject) { return (jlong) new V(*(V*)p); } \
  J(jint, V##_1doSize)(JNIEnv*, jclass, jlong p, jobject) { return (jint)((V*)p)->size(); } \
  J(jboolean, V##_1isEmpty)(JNIEnv*, jclass, jlong p, jobject) { return ((V*)p)->empty(); } \
  J(void, V##_1clear)(JNIEnv*, jclass, jlong p, jobject) { ((V*)p)->clear(); } \
  J(jlong, V##_1capacity)(JNIEnv*, jclass, jlong p, jobject) { return (jlong)((V*)p)->capacity(); } \
  J(void, V##_1reserve)(JNIEnv*, jclass, jlong p, jobject, jlong n) { ((V*)p)->reserve((size_t)n); } \
  J(void, V##_1doRemoveRange)(JNIEnv* env, jclass, jlong p, jobject, jint a, jint b) { \
    V* v = (V*)p; GUARD(V##_range(env, v, a, true); V##_range(env, v, b, true); \
    if (a > b) throw std::out_of_range("vector range reversed"); v->erase(v->begin() + a, v->begin() + b)) } \
  J(JT, V##_1doGet)(JNIEnv* env, jclass, jlong p, jobject, jint i) { \
    V* v = (V*)p; GUARDR(V##_range(env, v, i, false), (JT)0); T& x = (*v)[i]; return TO; } \
  J(void, V##_1doAdd_1_1SWIG_10)(JNIEnv* env, jclass, jlong p, jobject, FROM_PARAM(JT)) { ((V*)p)->push_back(FROM); } \
  J(void, V##_1doAdd_1_1SWIG_11)(JNIEnv* env, jclass, jlong p, jobject, jint i, FROM_PARAM(JT)) { \
    V* v = (V*)p; GUARD(V##_range(env, v, i, true); v->insert(v->begin() + i, FROM)) }

#define FROM_PARAM(JT) JT x
VECTOR(StringVector, string, jstring, js(env, x), cs(env, x))
VECTOR(IntVector, int, jint, x, (int)x)
#undef FROM_PARAM
#define FROM_PARAM(JT) jlong x, jobject
VECTOR(RunInfoVector, RunInfo, jlong, (jlong) & x, (x ? *(RunInfo*)x : RunInfo()))

J(jlong, new_1StringVector_1_1SWIG_12)(JNIEnv* env, jclass, jint n, jstring x) { return (jlong) new StringVector(n, cs(env, x)); }
J(jstring, StringVector_1doSet)(JNIEnv* env, jclass, jlong p, jobject, jint i, jstring x) {
  StringVector* v = (StringVector*)p;
  GUARDR(StringVector_range(env, v, i, false), nullptr);
  string old = (*v)[i];
  (*v)[i] = cs(env, x);
  return js(env, old);
}
J(jstring, StringVector_1doRemove)(JNIEnv* env, jclass, jlong p, jobject, jint i) {
  StringVector* v = (StringVector*)p;
  GUARDR(StringVector_range(env, v, i, false), nullptr);
  string old = (*v)[i];
  v->erase(v->begin() + i);
  return js(env, old);
}
J(jlong, new_1IntVector_1_1SWIG_12)(JNIEnv*, jclass, jint n, jint x) { return (jlong) new IntVector(n, x); }
J(jint, IntVector_1doSet)(JNIEnv* env, jclass, jlong p, jobject, jint i, jint x) {
  IntVector* v = (IntVector*)p;
  GUARDR(IntVector_range(env, v, i, false), 0);
  int old = (*v)[i];
  (*v)[i] = x;
  return old;
}
J(jint, IntVector_1doRemove)(JNIEnv* env, jclass, jlong p, jobject, jint i) {
  IntVector* v = (IntVector*)p;
  GUARDR(IntVector_range(env, v, i, false), 0);
  int old = (*v)[i];
  v->erase(v->begin() + i);
  return old;
}
J(jlong, new_1RunInfoVector_1_1SWIG_12)(JNIEnv*, jclass, jint n, jlong x, jobject) {
  return (jlong) new RunInfoVector(n, x ? *(RunInfo*)x : RunInfo());
}
J(jlong, RunInfoVector_1doSet)(JNIEnv* env, jclass, jlong p, jobject, jint i, jlong x, jobject) {
  RunInfoVector* v = (RunInfoVector*)p;
  GUARDR(RunInfoVector_range(env, v, i, false), 0);
  RunInfo* old = new RunInfo((*v)[i]);
  (*v)[i] = x ? *(RunInfo*)x : RunInfo();
  return (jlong)old;
}
J(jlong, RunInfoVector_1doRemove)(JNIEnv* env, jclass, jlong p, jobject, jint i) {
  RunInfoVector* v = (RunInfoVector*)p;
  GUARDR(RunInfoVector_range(env, v, i, false), 0);
  RunInfo* old = new RunInfo((*v)[i]);
  v->erase(v->begin() + i);
  return (jlong)old;
}

// --- PresentationMobileData

#define M(ret, name) J(ret, PresentationMobileData_1##name)

J(jlong, new_1PresentationMobileData_1_1SWIG_10)(JNIEnv* env, jclass, jstring, jstring documents, jstring files, jstring cache) {
  PresentationMobileData* d = new PresentationMobileData();
  d->documents = g_documents = cs(env, documents);
  d->files = g_files = cs(env, files);
  d->cache = g_cache = cs(env, cache);
  return (jlong)d;
}
// after a restart the paths of the previous start are used again
J(jlong, new_1PresentationMobileData_1_1SWIG_11)(JNIEnv*, jclass) {
  PresentationMobileData* d = new PresentationMobileData();
  d->documents = g_documents;
  d->files = g_files;
  d->cache = g_cache;
  return (jlong)d;
}
J(void, delete_1PresentationMobileData)(JNIEnv*, jclass, jlong p) {
  if (g_loaded.owner == (PresentationMobileData*)p) g_loaded.owner = nullptr;
  delete (PresentationMobileData*)p;
}
M(void, close)(JNIEnv*, jclass, jlong p, jobject) {
  PMD(p).unload();
  PMD(p).run = RunState();
}

M(void, refresh_1experiment_1list)(JNIEnv* env, jclass, jlong p, jobject) { GUARD(PMD(p).refresh()) }
M(jint, experiment_1list_1count)(JNIEnv*, jclass, jlong p, jobject) { return (jint)PMD(p).list.size(); }

#define LIST_STR(NAME, EXPR) \
  M(jstring, experiment_1list_1##NAME)(JNIEnv* env, jclass, jlong p, jobject, jint i) { \
    GUARDR(Entry& e = PMD(p).entry(i); return js(env, EXPR), nullptr) }
#define LIST_VAL(NAME, JT, EXPR) \
  M(JT, experiment_1list_1##NAME)(JNIEnv* env, jclass, jlong p, jobject, jint i) { \
    GUARDR(Entry& e = PMD(p).entry(i); (void)e; return (JT)(EXPR), (JT)0) }

LIST_STR(name, e.name)
LIST_STR(author, e.author)
LIST_STR(local_1filename, PMD(p).localFilename(i))
LIST_STR(filename, e.exp)
LIST_STR(package_1id, e.packageId)
LIST_STR(package_1folder, e.packageDir)
LIST_STR(activation_1id, e.activationId)
LIST_STR(subject_1id, e.subjectId)
LIST_VAL(group_1id, jlong, e.groupId)
LIST_VAL(test_1mode, jboolean, !e.package)
LIST_VAL(licensed, jboolean, PMD(p).status(i) == CURRENT)
LIST_VAL(removable, jboolean, e.package)
LIST_VAL(license_1status, jint, PMD(p).status(i))
LIST_VAL(data_1group_1id, jlong, e.dataGroupId)
LIST_VAL(has_1data_1group_1id, jboolean, e.hasDataGroupId)
LIST_VAL(last_1configuration_1selection, jint, e.lastConfiguration)
LIST_VAL(license_1check_1due, jboolean, PMD(p).checkDue(i))
LIST_VAL(start_1time, jint, e.startTime)
LIST_VAL(end_1time, jint, e.endTime)
LIST_VAL(subject_1id_1type, jint, e.subjectIdType)

M(void, experiment_1list_1set_1last_1configuration_1selection)(JNIEnv* env, jclass, jlong p, jobject, jint i, jint selection) {
  GUARD(PMD(p).entry(i).lastConfiguration = selection; PMD(p).saveSettings())
}
M(void, set_1subject_1id)(JNIEnv* env, jclass, jlong p, jobject, jlong i, jstring id) {
  GUARD(PMD(p).entry((int)i).subjectId = cs(env, id); PMD(p).saveSettings())
}

// licence status of a package: the request goes to the licence server, whose answer is read here
M(jlong, experiment_1list_1license_1status_1request)(JNIEnv* env, jclass, jlong p, jobject, jint i) {
  GUARDR(Entry& e = PMD(p).entry(i);
         RequestData* r = new RequestData();
         r->url = SERVER + "/manager/licenses/status";
         r->contentType = "application/json";
         r->token = e.packageId + ":" + std::to_string(now());
         r->textBody = base64Encode("{\"packageId\":" + jsonQuote(e.packageId) + ",\"activationId\":" + jsonQuote(e.activationId) +
                                    ",\"token\":" + jsonQuote(r->token) + "}");
         return (jlong)r, 0)
}
M(void, experiment_1list_1license_1status_1process)(JNIEnv* env, jclass, jlong p, jobject, jint i, jstring response, jstring token) {
  GUARD(Entry& e = PMD(p).entry(i);
        jobject o = jsonParse(env, base64Decode(cs(env, response)));
        e.refused = !(jsonBool(env, o, "licensed", false) && jsonStr(env, o, "token") == cs(env, token));
        e.lastCheck = now();
        PMD(p).savePackageInfo(e))
}

M(void, experiment_1load)(JNIEnv* env, jclass, jlong p, jobject, jint i) { GUARD(PMD(p).load(i)) }
M(void, experiment_1unload)(JNIEnv*, jclass, jlong p, jobject) { PMD(p).unload(); }

#define EXP_STR(NAME, EXPR) \
  M(jstring, NAME)(JNIEnv* env, jclass, jlong p, jobject) { GUARDR(Experiment& x = PMD(p).loaded(); return js(env, EXPR), nullptr) }
EXP_STR(experiment_1name, x.name)
EXP_STR(experiment_1version, x.version)
EXP_STR(experiment_1author, x.author)
EXP_STR(experiment_1id, x.id)
EXP_STR(touch_1quit_1description, x.touchQuit)
EXP_STR(experiment_1documents_1local_1filename, x.exp)
M(jstring, logfile_1folder)(JNIEnv* env, jclass, jlong p, jobject) { GUARDR(return js(env, PMD(p).logFolder()), nullptr) }

M(jint, experiment_1scenario_1count)(JNIEnv* env, jclass, jlong p, jobject) { GUARDR(return (jint)PMD(p).loaded().scenarios.size(), 0) }
M(jint, experiment_1configuration_1count)(JNIEnv* env, jclass, jlong p, jobject) { GUARDR(return (jint)PMD(p).loaded().configurations.size(), 0) }
M(jstring, experiment_1scenario_1name)(JNIEnv* env, jclass, jlong p, jobject, jint i) {
  GUARDR(return js(env, PMD(p).loaded().scenarios.at(i).first), nullptr)
}
M(jstring, experiment_1scenario_1filename)(JNIEnv* env, jclass, jlong p, jobject, jint i) {
  GUARDR(return js(env, PMD(p).loaded().scenarios.at(i).second), nullptr)
}
M(jstring, experiment_1configuration_1name)(JNIEnv* env, jclass, jlong p, jobject, jint i) {
  GUARDR(return js(env, PMD(p).loaded().configurations.at(i)), nullptr)
}

M(void, add_1experiment)(JNIEnv* env, jclass, jlong p, jobject, jlong sr, jobject, jstring path) {
  GUARD(PMD(p).addExperiment(env, (SearchResultData*)sr, cs(env, path)))
}
M(jboolean, is_1installed)(JNIEnv* env, jclass, jlong p, jobject, jlong sr, jobject) { GUARDR(return PMD(p).isInstalled((SearchResultData*)sr), false) }
M(void, remove_1experiment)(JNIEnv* env, jclass, jlong p, jobject, jlong i) { GUARD(PMD(p).remove((int)i)) }

// "<experiment id>-<subject id>", as launchScenario builds it; the id may be a {GUID}
static size_t subjectSeparator(const string& s) {
  size_t close = s.find('}');
  if (s.empty() || s[0] != '{' || close == string::npos || close + 1 >= s.size() || s[close + 1] != '-') return string::npos;
  return close + 1;
}
M(jstring, extract_1search_1string)(JNIEnv* env, jclass, jlong, jobject, jstring in) {
  string s = trim(cs(env, in));
  size_t sep = subjectSeparator(s);
  return js(env, sep == string::npos ? s : s.substr(0, sep));
}
M(jstring, extract_1subject_1id)(JNIEnv* env, jclass, jlong, jobject, jstring in) {
  string s = trim(cs(env, in));
  size_t sep = subjectSeparator(s);
  return js(env, sep == string::npos ? "" : s.substr(sep + 1));
}

// --- runs

M(jlong, get_1runs)(JNIEnv* env, jclass, jlong p, jobject) { GUARDR(return (jlong) new RunInfoVector(PMD(p).runs()), 0) }
M(void, zip_1all_1files)(JNIEnv* env, jclass, jlong p, jobject, jstring out) { GUARD(PMD(p).zip(env, cs(env, out), false)) }
M(void, zip_1unexported_1files)(JNIEnv* env, jclass, jlong p, jobject, jstring out) { GUARD(PMD(p).zip(env, cs(env, out), true)) }
M(void, confirm_1exported)(JNIEnv* env, jclass, jlong p, jobject) { GUARD(PMD(p).setFlags(PMD(p).lastZipped, 0)) }
M(void, delete_1all)(JNIEnv* env, jclass, jlong p, jobject) { GUARD(PMD(p).deleteRuns([](const RunInfo&) { return true; })) }
M(void, delete_1exported)(JNIEnv* env, jclass, jlong p, jobject) { GUARD(PMD(p).deleteRuns([](const RunInfo& r) { return r.exported; })) }
M(void, delete_1uploaded)(JNIEnv* env, jclass, jlong p, jobject) { GUARD(PMD(p).deleteRuns([](const RunInfo& r) { return r.uploaded; })) }
M(jboolean, contains_1unuploaded)(JNIEnv* env, jclass, jlong p, jobject) {
  GUARDR(for (auto& r : PMD(p).runs()) if (!r.uploaded) return true; return false, false)
}
M(jboolean, contains_1exported_1but_1unuploaded)(JNIEnv* env, jclass, jlong p, jobject) {
  GUARDR(for (auto& r : PMD(p).runs()) if (r.exported && !r.uploaded) return true; return false, false)
}
static jlong unuploaded(JNIEnv* env, PresentationMobileData& d, bool complete) {
  StringVector* v = new StringVector();
  for (auto& r : d.runs())
    if (!r.uploaded) v->push_back(complete ? d.logFolder() + r.filename : r.filename);
  return (jlong)v;
}
M(jlong, unuploaded_1complete_1paths)(JNIEnv* env, jclass, jlong p, jobject) { GUARDR(return unuploaded(env, PMD(p), true), 0) }
M(jlong, unuploaded_1local_1paths)(JNIEnv* env, jclass, jlong p, jobject) { GUARDR(return unuploaded(env, PMD(p), false), 0) }

// arguments in the order UploadDataDialogActivity passes them
M(jlong, upload_1presentation_1data_1request)(JNIEnv* env, jclass, jlong, jobject, jlong dataGroupId, jstring activationId,
                                              jstring completePath, jstring localFilename, jstring experimentId,
                                              jstring packageId, jstring subjectId) {
  RequestData* r = new RequestData();
  r->url = SERVER + "/manager/data_groups/" + std::to_string(dataGroupId) + "/data";
  r->contentType = "multipart/form-data";
  r->filePath = cs(env, completePath);
  r->textBody = "{\"dataGroupId\":" + std::to_string(dataGroupId) + ",\"activationId\":" + jsonQuote(cs(env, activationId)) +
                ",\"experimentId\":" + jsonQuote(cs(env, experimentId)) + ",\"packageId\":" + jsonQuote(cs(env, packageId)) +
                ",\"subjectId\":" + jsonQuote(cs(env, subjectId)) + ",\"filename\":" + jsonQuote(cs(env, localFilename)) + "}";
  return (jlong)r;
}
M(jboolean, has_1data_1group_1id)(JNIEnv* env, jclass, jlong, jobject, jstring response) {
  return jsonHas(env, jsonParse(env, cs(env, response)), "dataGroupId");
}
M(jlong, data_1group_1id)(JNIEnv* env, jclass, jlong, jobject, jstring response) {
  return jsonLong(env, jsonParse(env, cs(env, response)), "dataGroupId", -1);
}
M(void, set_1to_1uploaded)(JNIEnv* env, jclass, jlong p, jobject, jstring path) {
  GUARD(PMD(p).setFlags({fs::path(cs(env, path)).filename().string()}, 1))
}
M(jboolean, has_1unsaved_1data)(JNIEnv* env, jclass, jlong p, jobject, jlong) {
  GUARDR(for (auto& r : PMD(p).runs()) if (!r.uploaded && !r.exported) return true; return false, false)
}
M(jlong, impl)(JNIEnv*, jclass, jlong p, jobject) { return p; }

// --- app licence

M(jboolean, license_1active)(JNIEnv*, jclass, jlong p, jobject) { return PMD(p).licenseActive(); }
M(jstring, license_1expiration)(JNIEnv* env, jclass, jlong p, jobject) {
  string expiration = first(readKeyValues(PMD(p).licensePath()), "expiration");
  return js(env, PMD(p).licenseActive() ? "Expires " + expiration : "No active license");
}
M(jlong, activation_1request_1data)(JNIEnv* env, jclass, jlong p, jobject, jstring code) {
  return (jlong) new RequestData(PMD(p).licenseRequest("/manager/licenses/activate", "{\"accessCode\":" + jsonQuote(cs(env, code)) + "}"));
}
M(jlong, deactivation_1request_1data)(JNIEnv* env, jclass, jlong p, jobject) {
  KeyValues license = readKeyValues(PMD(p).licensePath());
  RequestData* r = new RequestData(PMD(p).licenseRequest("/manager/licenses/deactivate", "{\"license\":" + jsonQuote(first(license, "key")) + "}"));
  r->sendRequest = PMD(p).licenseActive();
  return (jlong)r;
}
M(jstring, activate_1license)(JNIEnv* env, jclass, jlong p, jobject, jstring response) {
  jobject o = jsonParse(env, cs(env, response));
  if (!jsonBool(env, o, "activated", false) || jsonStr(env, o, "key").empty())
    return js(env, jsonStr(env, o, "message", "The activation server did not accept the access code."));
  writeText(PMD(p).licensePath(), "active=1\nkey=" + jsonStr(env, o, "key") + "\nexpiration=" + jsonStr(env, o, "expiration") + "\n");
  return js(env, "");
}
M(jstring, deactivate_1license)(JNIEnv* env, jclass, jlong p, jobject, jstring response) {
  jobject o = jsonParse(env, cs(env, response));
  if (!jsonBool(env, o, "deactivated", false))
    return js(env, jsonStr(env, o, "message", "The activation server did not accept the deactivation."));
  fs::remove(PMD(p).licensePath());
  return js(env, "");
}

// --- API run state

M(void, initialize_1run_1state)(JNIEnv* env, jclass, jlong p, jobject, jstring input) { GUARD(PMD(p).initializeRunState(env, cs(env, input))) }
M(jboolean, license_1check)(JNIEnv*, jclass, jlong p, jobject) {
  RunState& r = PMD(p).run;
  return !r.done && r.needCheck && !r.licenseChecked;
}
M(jlong, license_1check_1experiments)(JNIEnv*, jclass, jlong p, jobject) {
  RunState& r = PMD(p).run;
  return (jlong) new IntVector(r.needCheck && !r.licenseChecked ? IntVector{r.index} : IntVector());
}
M(void, license_1check_1complete)(JNIEnv* env, jclass, jlong p, jobject) {
  PMD(p).run.licenseChecked = true;
  GUARD(PMD(p).resolve())
}
M(jboolean, download)(JNIEnv*, jclass, jlong p, jobject) {
  RunState& r = PMD(p).run;
  return !r.done && r.needDownload && !r.downloadTried;
}
M(jlong, search_1params)(JNIEnv*, jclass, jlong p, jobject) { return (jlong) new SearchParams(PMD(p).run.search); }
M(void, set_1download_1result)(JNIEnv* env, jclass, jlong p, jobject, jint code, jstring body) {
  RunState& r = PMD(p).run;
  r.downloadTried = true;
  r.needDownload = false;
  if (code != 0) PMD(p).finishWith(code, cs(env, body));
  else GUARD(PMD(p).resolve())
}
M(jboolean, ready)(JNIEnv*, jclass, jlong p, jobject) { return PMD(p).run.ready && !PMD(p).run.done; }
M(jboolean, done)(JNIEnv*, jclass, jlong p, jobject) { return PMD(p).run.done; }
M(jlong, run_1params)(JNIEnv*, jclass, jlong p, jobject) { return (jlong) new RunParams(PMD(p).run.params); }
M(jlong, result)(JNIEnv*, jclass, jlong p, jobject) { return (jlong) new MobileApiResult(PMD(p).result()); }
M(void, set_1scenario_1result)(JNIEnv* env, jclass, jlong p, jobject, jboolean failed, jstring message, jstring output,
                               jlong files, jobject) {
  RunState& r = PMD(p).run;
  string msg = cs(env, message), terminal = jsonQuote(cs(env, output));
  r.done = true;
  r.ready = false;
  r.result = MobileApiResult();
  r.result.succeeded = !failed;
  if (!failed) r.result.results = "{\"error_code\":0,\"terminal_output\":" + terminal + "}";
  else if (msg.empty()) r.result.results = "{\"error_code\":101,\"terminal_output\":" + terminal + "}";
  else r.result.results = "{\"error_code\":102,\"error_description\":" + jsonQuote(msg) + ",\"terminal_output\":" + terminal + "}";
  if (files) r.result.outputFiles = *(StringVector*)files;
}

// ---------------------------------------------------------------------------------------------
// The scenario engine (AndroidScenario): a plain stand-in. On its first frame it reads the
// scenario file of the loaded experiment; a line "microphone" asks for that permission first, a
// line "pause" shows the pause dialog and waits for it over the following frames. It then writes
// one run file into the experiment's logfile folder and returns it as the scenario's output.

static bool g_running = false;

static jobject intentOf(JNIEnv* env, jobject activity) {
  return env->CallObjectMethod(activity, env->GetMethodID(env->GetObjectClass(activity), "getIntent", "()Landroid/content/Intent;"));
}

static void finishScenario(JNIEnv* env, jobject activity, int code, const string& message, const string& terminal,
                           const vector<string>& outputs) {
  jclass ic = env->FindClass("android/content/Intent");
  jobject intent = env->NewObject(ic, env->GetMethodID(ic, "<init>", "()V"));
  jmethodID putString = env->GetMethodID(ic, "putExtra", "(Ljava/lang/String;Ljava/lang/String;)Landroid/content/Intent;");
  env->CallObjectMethod(intent, putString, js(env, "terminal_output"), js(env, terminal));
  env->CallObjectMethod(intent, putString, js(env, "message"), js(env, message));
  jobjectArray files = env->NewObjectArray((jsize)outputs.size(), env->FindClass("java/lang/String"), nullptr);
  for (size_t i = 0; i < outputs.size(); i++) env->SetObjectArrayElement(files, (jsize)i, js(env, outputs[i]));
  env->CallObjectMethod(intent, env->GetMethodID(ic, "putExtra", "(Ljava/lang/String;[Ljava/lang/String;)Landroid/content/Intent;"),
                        js(env, "output_files"), files);
  jclass ac = env->GetObjectClass(activity);
  env->SetBooleanField(activity, env->GetFieldID(ac, "renewCallback", "Z"), false);
  env->CallVoidMethod(activity, env->GetMethodID(ac, "setResult", "(ILandroid/content/Intent;)V"), code, intent);
  env->CallVoidMethod(activity, env->GetMethodID(ac, "finish", "()V"));
  g_running = false;
}

static void completeScenario(JNIEnv* env, jobject activity, bool quit) {
  const Experiment& x = g_loaded.experiment;
  jobject intent = intentOf(env, activity);
  jclass ic = env->GetObjectClass(intent);
  jmethodID getInt = env->GetMethodID(ic, "getIntExtra", "(Ljava/lang/String;I)I");
  jmethodID getString = env->GetMethodID(ic, "getStringExtra", "(Ljava/lang/String;)Ljava/lang/String;");
  int scenario = env->CallIntMethod(intent, getInt, js(env, "scenario"), 0);
  int configuration = env->CallIntMethod(intent, getInt, js(env, "configuration"), 0);
  string subject = cs(env, (jstring)env->CallObjectMethod(intent, getString, js(env, "subject_id")));
  string args = cs(env, (jstring)env->CallObjectMethod(intent, getString, js(env, "args")));
  try {
    if (!x.loaded) throw std::runtime_error("No experiment is loaded.");
    auto& sc = x.scenarios.at(scenario);
    string configurationName = configuration < (int)x.configurations.size() ? x.configurations[configuration] : "";
    char stamp[32];
    time_t t = time(nullptr);
    strftime(stamp, sizeof stamp, "%Y%m%d_%H%M%S", localtime(&t));
    string base = logFolderOf(g_loaded.documents, x.folder) + sc.first + "_" + stamp, path = base + ".txt";
    for (int n = 2; fs::exists(path); n++) path = base + "_" + std::to_string(n) + ".txt";
    std::ostringstream run;
    run << "scenario=" << sc.first << "\nscenario_file=" << sc.second << "\nconfiguration=" << configurationName
        << "\nsubject_id=" << subject << "\nargs=" << args << "\ncompleted=" << (quit ? "no" : "yes") << "\n";
    writeText(path, run.str());
    string terminal = "Scenario " + sc.first + " started.\nConfiguration: " + configurationName + "\nSubject: " + subject +
                      "\n" + (quit ? "Scenario quit by the user." : "Scenario " + sc.first + " completed.") + "\n";
    finishScenario(env, activity, quit ? 0 : -1, quit ? "Quit by the user." : "", terminal, {path});
  } catch (std::exception& ex) {
    finishScenario(env, activity, 2, ex.what(), string("Scenario failed: ") + ex.what() + "\n", {});
  }
}

extern "C" JNIEXPORT jboolean JNICALL Java_com_pririvio_mnl_AndroidScenario_running(JNIEnv*, jclass) { return g_running; }

extern "C" JNIEXPORT void JNICALL Java_com_pririvio_mnl_AndroidScenario_frameTimeCallback(JNIEnv* env, jobject activity, jlong) {
  jclass ac = env->GetObjectClass(activity);
  if (g_running) {  // waiting on the pause dialog
    int state = env->CallIntMethod(activity, env->GetMethodID(ac, "getDialogState", "()I"));
    if (state != 0) completeScenario(env, activity, state == 2);
    return;
  }
  g_running = true;
  string text;
  if (g_loaded.experiment.loaded) {
    jobject intent = intentOf(env, activity);
    int scenario = env->CallIntMethod(intent, env->GetMethodID(env->GetObjectClass(intent), "getIntExtra", "(Ljava/lang/String;I)I"),
                                      js(env, "scenario"), 0);
    if (scenario >= 0 && scenario < (int)g_loaded.experiment.scenarios.size())
      text = "\n" + readText(g_loaded.experiment.scenarios[scenario].second) + "\n";
  }
  if (text.find("\nmicrophone\n") != string::npos &&
      env->CallBooleanMethod(activity, env->GetMethodID(ac, "requestMicrophonePermission", "()Z"))) {
    finishScenario(env, activity, 0, "Requesting microphone permission", "", {});
    return;
  }
  jobject intent = intentOf(env, activity);
  bool allowPause = env->CallBooleanMethod(intent, env->GetMethodID(env->GetObjectClass(intent), "getBooleanExtra", "(Ljava/lang/String;Z)Z"),
                                           js(env, "allow_pause"), false);
  if (allowPause && text.find("\npause\n") != string::npos) {
    env->CallVoidMethod(activity, env->GetMethodID(ac, "showPauseDialog", "()V"));
    env->SetBooleanField(activity, env->GetFieldID(ac, "renewCallback", "Z"), true);
    return;
  }
  completeScenario(env, activity, false);
}
