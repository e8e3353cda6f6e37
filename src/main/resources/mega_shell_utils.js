// Helpers that the program loads into the legacy mongo shell (MongoShell): the state report read
// by __t3_getState(status, environment, redirect), a prompt the program recognises, and find and
// aggregate calls handed back to the program while __t3_redirect_queries is set.
var __t3_redirect_queries = false;
var __t3_query_redirect_not_available_message = "";
var __t3_redirected = null;

(function () {
  function dbName() { try { return db.getName(); } catch (e) { return ""; } }
  function asDouble(n) { return { "$numberDouble": String(n) }; }
  function setName() { try { var m = db.isMaster(); return m.setName ? [m.setName, m.ismaster ? "primary" : (m.secondary ? "secondary" : null)] : null; } catch (e) { return null; } }

  prompt = function () {
    var p = "[" + dbName() + "]";
    var rs = setName();
    if (rs && rs[1]) { p = rs[0] + " [" + rs[1] + "] " + p; }
    return p + "> ";
  };

  var origFind = DBCollection.prototype.find;
  var origAggregate = DBCollection.prototype.aggregate;

  DBCollection.prototype.find = function (query, fields, limit, skip) {
    if (!__t3_redirect_queries) { return origFind.apply(this, arguments); }
    if (__t3_query_redirect_not_available_message) { throw Error(__t3_query_redirect_not_available_message); }
    var data = { database: this.getDB().getName(), collection: this.getName(), query: query || {}, fields: fields || {}, sort: {},
      skip: asDouble(skip || 0), limit: asDouble(limit || 0) };
    __t3_redirected = { type: "find", data: data };
    var cursor = {};
    cursor.sort = function (s) { data.sort = s || {}; return cursor; };
    cursor.skip = function (n) { data.skip = asDouble(n); return cursor; };
    cursor.limit = function (n) { data.limit = asDouble(n); return cursor; };
    cursor.collation = function (c) { data.collation = c; return cursor; };
    cursor.hint = function (h) { data.hint = h; return cursor; };
    cursor.pretty = function () { return cursor; };
    cursor.shellPrint = function () { print("Query redirected to the results view"); };
    return cursor;
  };

  DBCollection.prototype.aggregate = function (pipeline, options) {
    if (!__t3_redirect_queries) { return origAggregate.apply(this, arguments); }
    if (__t3_query_redirect_not_available_message) { throw Error(__t3_query_redirect_not_available_message); }
    var stages = Array.isArray(pipeline) ? pipeline : Array.prototype.slice.call(arguments);
    __t3_redirected = { type: "aggregate", data: { database: this.getDB().getName(), collection: this.getName(), pipeline: stages,
      options: Array.isArray(pipeline) && options ? options : {} } };
    return { shellPrint: function () { print("Aggregation redirected to the results view"); } };
  };

  function methodsOf(proto) {
    var names = [];
    for (var n in proto) {
      if (n.charAt(0) !== "_" && typeof proto[n] === "function") { names.push([n, n + "()", ""]); }
    }
    return names;
  }

  __t3_getState = function (status, environment, redirect) {
    var state = {};
    if (status) {
      var ok = false, users = "", mode = "primary", tags = "";
      try { ok = db.runCommand({ ping: 1 }).ok == 1; } catch (e) { ok = false; }
      try { users = db.runCommand({ connectionStatus: 1 }).authInfo.authenticatedUsers.map(function (u) { return u.user; }).join(","); } catch (e) { users = ""; }
      try { mode = db.getMongo().getReadPrefMode() || "primary"; } catch (e) { }
      try { var t = db.getMongo().getReadPrefTagSet(); tags = t ? tojson(t, "", true) : ""; } catch (e) { }
      state.status = { statusOk: ok, host: db.getMongo().host, db: dbName(), users: users, prompt: prompt(), readPrefMode: mode, readPrefTagSets: tags };
    }
    if (environment) {
      state.environment = { Database: methodsOf(DB.prototype), Collection: methodsOf(DBCollection.prototype) };
    }
    if (redirect) {
      state.redirect = __t3_redirected;
      __t3_redirected = null;
      __t3_redirect_queries = false;
    }
    print(tojson(state, "", true));
  };
})();
