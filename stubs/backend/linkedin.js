// Stand-in for the LinkedIn sign-in service (OAuth 2 authorization page, token endpoint and the
// v1 people API), written for this project: plain HTTP on loopback, mounted at /linkedin.
//   GET      /uas/oauth2/authorization?response_type=code&client_id&state&redirect_uri
//            -> 302 to redirect_uri?code=<new code>&state=<state> (the member "allows" at once)
//   GET|POST /uas/oauth2/accessToken  grant_type=authorization_code&code&redirect_uri&client_id
//            &client_secret (query or form) -> {access_token, expires_in}; 400 for a bad code
//   GET      /v1/people/~:(...)?oauth2_access_token=TOKEN&format=json -> the sample member of
//            linkedin-profile.json; 401 for an unknown token
//   GET      /media/member.png -> the sample member's picture
const crypto = require('crypto');
const path = require('path');
const express = require('express');
const profile = require('./linkedin-profile.json');

const TOKEN_SECONDS = 60 * 24 * 3600; // 60 days, as the real service gives
const CODE_MS = 10 * 60 * 1000;
const codes = new Map(); // code -> {clientId, redirectUri, expires}

// Access tokens carry their own expiry and an HMAC, so they stay valid across restarts of the
// backend (the app stores the token on the user and reuses it later). The key is fixed for that.
const TOKEN_KEY = 'tfi-linkedin-stand-in';
function makeToken(clientId) {
  const body = Buffer.from(JSON.stringify({ c: clientId, e: Date.now() + TOKEN_SECONDS * 1000 })).toString('base64url');
  return body + '.' + crypto.createHmac('sha256', TOKEN_KEY).update(body).digest('base64url');
}
function tokenValid(token) {
  if (typeof token !== 'string' || !token.includes('.')) return false;
  const [body, mac] = token.split('.');
  const expected = crypto.createHmac('sha256', TOKEN_KEY).update(body).digest('base64url');
  if (mac !== expected) return false;
  try {
    return JSON.parse(Buffer.from(body, 'base64url').toString()).e > Date.now();
  } catch (err) {
    return false;
  }
}

const router = express.Router();
router.use(express.urlencoded({ extended: false }));

router.get('/uas/oauth2/authorization', (req, res) => {
  const { response_type: responseType, client_id: clientId, state, redirect_uri: redirectUri } = req.query;
  if (responseType !== 'code' || !clientId || !redirectUri) {
    return res.status(400).json({ error: 'invalid_request', error_description: 'response_type=code, client_id and redirect_uri are required' });
  }
  const code = crypto.randomBytes(16).toString('hex');
  codes.set(code, { clientId, redirectUri, expires: Date.now() + CODE_MS });
  const target = new URL(redirectUri);
  target.searchParams.set('code', code);
  if (state != null) target.searchParams.set('state', state);
  res.redirect(302, target.toString());
});

router.all('/uas/oauth2/accessToken', (req, res) => {
  const p = Object.assign({}, req.query, req.body);
  const issued = codes.get(p.code);
  if (p.grant_type !== 'authorization_code' || !issued || issued.expires < Date.now()
      || p.client_id !== issued.clientId || (p.redirect_uri && p.redirect_uri !== issued.redirectUri)
      || !p.client_secret) {
    return res.status(400).json({ error: 'invalid_request', error_description: 'missing or invalid authorization code' });
  }
  codes.delete(p.code);
  res.json({ access_token: makeToken(issued.clientId), expires_in: TOKEN_SECONDS });
});

router.get('/media/member.png', (req, res) => {
  res.sendFile(path.join(__dirname, 'linkedin-member.png'));
});

// The app asks for /v1/people/~:(id,public-profile-url,...): any field selector is accepted and
// the whole sample member is returned.
router.use('/v1/people', (req, res, next) => {
  if (req.method !== 'GET' || !req.path.startsWith('/~')) return next();
  const auth = req.get('authorization') || '';
  const token = req.query.oauth2_access_token || (auth.startsWith('Bearer ') ? auth.slice(7) : null);
  if (!tokenValid(token)) {
    return res.status(401).json({ errorCode: 0, message: 'Invalid access token.', status: 401, timestamp: Date.now() });
  }
  const base = `${req.protocol}://${req.get('host')}`;
  const member = JSON.parse(JSON.stringify(profile));
  delete member._about;
  member.pictureUrls.values = member.pictureUrls.values.map((url) => new URL(url, base).toString());
  res.json(member);
});

module.exports = router;
