// Part of the stand-in backend written for this project (run by index.js at start-up).
// On PostgreSQL, unlike MongoDB, a query that names a column no object of the class has written
// yet fails ("column ... does not exist" -> internal error) instead of matching nothing. The app
// queries some fields before any object carries them (e.g. `delete` on _User in the home search,
// `company_search` on jobs), so these fields are added to their classes if missing, with the types
// the app and Cloud Code write. Only fields that server-side queries name are listed.
const FIELDS = {
  _User: {
    name_search: 'String', city_search: 'String', company_search: 'String', country_search: 'String',
    industry: 'String', yearOfPassing: 'String', delete: 'Number',
  },
  jobs: {
    useremail: 'String', title_search: 'String', company_search: 'String', location_search: 'String',
    industry: 'String', delete: 'Number',
  },
  events: { userEmail: 'String', date: 'String', title_search: 'String', location_search: 'String', delete: 'Number' },
  achievements: { type: 'String', delete: 'Number' },
  news: { delete: 'Number' },
  discussion: { delete: 'Number' },
  likes: { eventId: 'String', eventType: 'String', userEmail: 'String' },
  comment: { eventId: 'String', eventType: 'String' },
  eventStatus: { eventId: 'String', eventType: 'String', userEmail: 'String' },
  autocomplete_city: { city: 'String', country: 'String', number: 'Number' },
  autocomplete_company: { company: 'String', number: 'Number' },
  autocomplete_higher_education: { higher_education: 'String', number: 'Number' },
};

module.exports = async function ensureSchema(Parse) {
  for (const [className, fields] of Object.entries(FIELDS)) {
    const schema = new Parse.Schema(className);
    let existing = null;
    try {
      existing = (await schema.get()).fields;
    } catch (err) {
      if (err.code !== Parse.Error.INVALID_CLASS_NAME) throw err;
    }
    const missing = Object.entries(fields).filter(([name]) => !(existing && existing[name]));
    if (missing.length === 0) continue;
    for (const [name, type] of missing) schema.addField(name, type);
    if (existing) await schema.update();
    else await schema.save();
  }
};
