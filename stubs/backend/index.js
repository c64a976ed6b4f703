// Stand-in backend written for this project: it replaces the app's hosted Parse backend.
// One express app on 127.0.0.1:1337 serves
//   /parse     parse-server (npm) on PostgreSQL with Cloud Code from cloud/main.js,
//   /linkedin  a plain-HTTP stand-in for the LinkedIn sign-in service (linkedin.js),
//   /maps      a small reverse-geocoding replacement (geocode.js).
// Files uploaded by the app are kept under ./files (FS files adapter). schema.js adds the fields the
// app queries to their classes at start-up (PostgreSQL rejects queries on unknown columns).
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const config = require('./config.json');

process.chdir(__dirname); // the FS files adapter stores under ./files of the working folder

async function main() {
  const server = new ParseServer({
    appId: config.appId,
    clientKey: config.clientKey,
    masterKey: config.masterKey,
    serverURL: config.serverURL,
    publicServerURL: config.serverURL, // file URLs in Cloud Code results (direct access has no request mount)
    databaseURI: config.databaseURI,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    filesAdapter: new FSFilesAdapter({ filesSubDirectory: config.filesSubDirectory }),
    // The app creates its classes from the client.
    allowClientClassCreation: true,
    // Cloud functions hand back Parse objects that the client decodes as ParseObjects.
    encodeParseObjectInCloudFunction: true,
    // Alumni browse each other's profiles: new users are publicly readable, and signed-in users
    // may read and query other users' email (profiles, likes and posts look people up by email).
    // parse-server always keeps `email` in the '*' tier; a field stays hidden only if every tier
    // that applies hides it, so the empty 'authenticated' tier opens it to signed-in users.
    enforcePrivateUsers: false,
    protectedFields: { _User: { '*': ['email'], authenticated: [] } },
  });
  await server.start();

  const app = express();
  // Health answers "ok" only once schema.js has run (it talks to this server over HTTP).
  let ready = false;
  app.use(config.mountPath + '/health', (req, res, next) => (ready ? next() : res.status(503).json({ status: 'starting' })));
  app.use(config.mountPath, server.app);
  app.use('/linkedin', require('./linkedin'));
  app.use('/maps', require('./geocode'));
  await new Promise((resolve) => app.listen(config.port, config.host, resolve));
  await require('./schema')(global.Parse); // fields the app queries before any object has them
  ready = true;
  console.log(`backend listening on http://${config.host}:${config.port}${config.mountPath}`);
}

main().catch((err) => {
  console.error(err);
  process.exit(1);
});
