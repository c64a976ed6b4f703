// Cloud Code written for this project from the Android app's callers; it replaces the Cloud Code
// of the app's hosted Parse backend.
//   Functions: registerUser, resetPassword, scheduleAVisit, returnEventData, returnHomeData.
//   Triggers:  a Home row for each new news / events / achievements object;
//              lowercase search fields on _User, events and jobs.

const PAGE = 20; // rows in a first page (flag 0) and in an older page (flag 2)
const MAX = 1000; // rows at most in a newer page (flag 1) and in look-ups
const MASTER = { useMasterKey: true };

function fail(message) {
  return new Parse.Error(Parse.Error.SCRIPT_FAILED, message);
}

function asDate(value) {
  if (value == null || value === '') return null;
  if (value instanceof Date) return isNaN(value) ? null : value;
  if (typeof value === 'object' && value.iso) value = value.iso;
  const date = new Date(value);
  return isNaN(date) ? null : date;
}

function isTrue(value) {
  return value === true || value === 1 || value === 'true' || value === '1';
}

// Reads run as the caller (its session) so ACLs apply as they would for the app's own queries.
function readOptions(request) {
  return request.user ? { sessionToken: request.user.getSessionToken() } : MASTER;
}

// flag 0: the newest PAGE rows; flag 1: rows newer than updatedAt; flag 2: the PAGE rows just older
// than updatedAt. A missing updatedAt makes flag 1 or 2 act like flag 0. Newest updatedAt first.
function pagedQuery(className, flag, updatedAt) {
  const query = new Parse.Query(className).descending('updatedAt');
  const date = asDate(updatedAt);
  const mode = Number(flag);
  if (mode === 1 && date) query.greaterThan('updatedAt', date).limit(MAX);
  else if (mode === 2 && date) query.lessThan('updatedAt', date).limit(PAGE);
  else query.limit(PAGE);
  return query;
}

// Ids among `ids` that userEmail has liked: `likes` rows {eventId, eventType, userEmail}, written
// by the app's LikeComments.
async function likedIds(eventType, ids, userEmail) {
  if (!userEmail || ids.length === 0) return new Set();
  const rows = await new Parse.Query('likes')
    .equalTo('eventType', eventType)
    .equalTo('userEmail', userEmail)
    .containedIn('eventId', ids)
    .limit(MAX)
    .find(MASTER);
  return new Set(rows.map((row) => row.get('eventId')));
}

// A Parse object as the REST API encodes it (so the client decodes a ParseObject, with any
// included pointers in full), plus the fields in `extra`.
function encoded(object, extra) {
  return Object.assign(object.toJSON(), { __type: 'Object', className: object.className }, extra);
}

// ---------------------------------------------------------------------------------------------
// registerUser {first_name, last_name, yearOfPassing, password, email} -> String
//   "AlreadyRegistered":   a user with that email (or username) exists;
//   "WaitForVerification": a `temp_users` row for that email (a registration the school has put
//                          on hold for its check) whose `approved` is not true;
//   otherwise the _User is made (username = email) and the new user signs in at Login.
Parse.Cloud.define('registerUser', async (request) => {
  const p = request.params;
  const email = String(p.email || '').trim().toLowerCase();
  const password = p.password;
  if (!email || typeof password !== 'string' || password.length === 0) {
    throw fail('Email and password are required');
  }

  const byEmail = new Parse.Query(Parse.User).equalTo('email', email);
  const byUsername = new Parse.Query(Parse.User).equalTo('username', email);
  if (await Parse.Query.or(byEmail, byUsername).first(MASTER)) {
    throw fail('AlreadyRegistered');
  }

  const pending = await new Parse.Query('temp_users').equalTo('email', email).first(MASTER);
  if (pending && pending.get('approved') !== true) {
    throw fail('WaitForVerification');
  }

  const name = [p.first_name, p.last_name].filter((part) => part != null && part !== '').join(' ');
  const user = new Parse.User();
  user.set('username', email);
  user.set('email', email);
  user.set('password', password);
  user.set('name', name);
  if (p.yearOfPassing != null) user.set('yearOfPassing', String(p.yearOfPassing));
  user.set('boolean', 'FirstLogin');
  try {
    await user.save(null, MASTER);
  } catch (err) {
    if (err.code === Parse.Error.USERNAME_TAKEN || err.code === Parse.Error.EMAIL_TAKEN) {
      throw fail('AlreadyRegistered');
    }
    throw err;
  }
  return 'Registered';
});

// ---------------------------------------------------------------------------------------------
// resetPassword {email, password} -> String
// Sets the signed-in caller's password. Parse Server ends every session of a user whose password
// changes; the caller's own session is put back (same token) because the app keeps using it.
Parse.Cloud.define('resetPassword', async (request) => {
  const user = request.user;
  if (!user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Sign in first');
  const password = request.params.password;
  if (typeof password !== 'string' || password.length === 0) throw fail('Password is required');

  const token = user.getSessionToken();
  const session = await new Parse.Query('_Session').equalTo('sessionToken', token).first(MASTER);

  user.set('password', password);
  await user.save(null, MASTER);

  if (session) {
    const kept = new Parse.Object('_Session');
    for (const key of ['sessionToken', 'user', 'expiresAt', 'installationId', 'createdWith', 'restricted']) {
      if (session.has(key)) kept.set(key, session.get(key));
    }
    await kept.save(null, MASTER);
  }
  return 'PasswordUpdated';
});

// ---------------------------------------------------------------------------------------------
// scheduleAVisit {name, email, phone, batch, purpose, date, time, details} -> String
// Kept in class ScheduleAVisit for the school (master key / dashboard) and the requester.
Parse.Cloud.define('scheduleAVisit', async (request) => {
  const visit = new Parse.Object('ScheduleAVisit');
  for (const key of ['name', 'email', 'phone', 'batch', 'purpose', 'date', 'time', 'details']) {
    const value = request.params[key];
    if (value != null) visit.set(key, String(value));
  }
  const acl = new Parse.ACL();
  if (request.user) acl.setReadAccess(request.user, true);
  visit.setACL(acl);
  await visit.save(null, MASTER);
  return 'VisitScheduled';
});

// ---------------------------------------------------------------------------------------------
// returnEventData {type, userEmail, flag, updatedAt, achievementType, eventName, eventLocation,
//                  eventDate, eventLocationList, myEvent} -> List<ParseObject>
// Rows of class `type` (rows with delete = 1 included: the app hides them), each with `liked`.
const EVENT_TYPES = ['news', 'events', 'discussion', 'achievements'];

Parse.Cloud.define('returnEventData', async (request) => {
  const p = request.params;
  if (!EVENT_TYPES.includes(p.type)) throw fail('Unknown type: ' + p.type);
  const userEmail = p.userEmail || (request.user && request.user.get('email'));

  const query = pagedQuery(p.type, p.flag, p.updatedAt);
  if (p.achievementType) query.equalTo('type', p.achievementType);
  if (p.eventName) query.contains('title_search', String(p.eventName).toLowerCase());
  if (p.eventLocation) query.contains('location_search', String(p.eventLocation).toLowerCase());
  if (p.eventDate) query.equalTo('date', p.eventDate);
  if (Array.isArray(p.eventLocationList)) {
    query.containedIn('location_search', p.eventLocationList.map((l) => String(l).toLowerCase()));
  }
  if (isTrue(p.myEvent)) query.equalTo('userEmail', userEmail);

  const rows = await query.find(readOptions(request));
  const liked = await likedIds(p.type, rows.map((row) => row.id), userEmail);
  return rows.map((row) => encoded(row, { liked: liked.has(row.id) }));
});

// ---------------------------------------------------------------------------------------------
// returnHomeData {userEmail, flag, updatedAt} -> List<ParseObject>
// Home rows {type: event|news|achievement, <type>: pointer, user}, paged like returnEventData,
// with the pointed objects and the user included; each pointed object carries `liked`. A row
// whose pointed object is gone is left out (the app reads that object's fields unchecked).
const HOME_TYPES = { event: 'events', news: 'news', achievement: 'achievements' };

Parse.Cloud.define('returnHomeData', async (request) => {
  const p = request.params;
  const userEmail = p.userEmail || (request.user && request.user.get('email'));

  const query = pagedQuery('Home', p.flag, p.updatedAt).include(['event', 'news', 'achievement', 'user']);
  const rows = (await query.find(readOptions(request))).filter((row) => {
    const target = HOME_TYPES[row.get('type')] && row.get(row.get('type'));
    return target && target.createdAt;
  });

  const liked = {};
  for (const [type, className] of Object.entries(HOME_TYPES)) {
    const ids = rows.filter((row) => row.get('type') === type).map((row) => row.get(type).id);
    liked[type] = await likedIds(className, ids, userEmail);
  }

  return rows.map((row) => {
    const type = row.get('type');
    const json = encoded(row, {});
    json[type] = encoded(row.get(type), { liked: liked[type].has(row.get(type).id) });
    const user = row.get('user');
    if (user && user.createdAt) json.user = encoded(user, {});
    return json;
  });
});

// ---------------------------------------------------------------------------------------------
// A Home row for each new news, events and achievements object. `user` is the poster, found by
// the object's userEmail, or else the user who saved it.
for (const [className, type] of [['news', 'news'], ['events', 'event'], ['achievements', 'achievement']]) {
  Parse.Cloud.afterSave(className, async (request) => {
    if (request.original) return; // only new objects
    const object = request.object;
    let user = null;
    if (object.get('userEmail')) {
      user = await new Parse.Query(Parse.User).equalTo('email', object.get('userEmail')).first(MASTER);
    }
    user = user || request.user;
    const home = new Parse.Object('Home');
    home.set('type', type);
    home.set(type, object);
    if (user) home.set('user', user);
    await home.save(null, MASTER);
  });
}

// ---------------------------------------------------------------------------------------------
// Lowercase copies of the fields the app searches with whereContains / whereContainedIn.
function searchFields(pairs) {
  return (request) => {
    const object = request.object;
    for (const [from, to] of pairs) {
      const value = object.get(from);
      if (typeof value === 'string') object.set(to, value.toLowerCase());
      else if (value == null && object.has(to)) object.unset(to);
    }
  };
}

Parse.Cloud.beforeSave(Parse.User, searchFields([
  ['name', 'name_search'], ['city', 'city_search'], ['company', 'company_search'], ['country', 'country_search'],
]));
Parse.Cloud.beforeSave('events', searchFields([['title', 'title_search'], ['location', 'location_search']]));
Parse.Cloud.beforeSave('jobs', searchFields([
  ['title', 'title_search'], ['company', 'company_search'], ['location', 'location_search'],
]));
