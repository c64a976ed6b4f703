// Replacement for Google's reverse-geocoding web service, written for this project: plain HTTP on
// loopback, mounted at /maps. GET /maps/api/geocode/json?latlng=LAT,LNG[&sensor=..&language=..]
// answers, in the web service's JSON shape, the nearest place (great-circle distance) of the small
// list in places.json: one result whose address_components are the city (locality), its district
// (administrative_area_level_2), its state or region (administrative_area_level_1) and country.
// Where no listed place is within a city's reach it answers ZERO_RESULTS, as the service does where
// there is no place.
const express = require('express');
const places = require('./places.json').filter((place) => place.city);

function distanceKm(lat1, lng1, lat2, lng2) {
  const rad = Math.PI / 180;
  const a = Math.sin(((lat2 - lat1) * rad) / 2) ** 2
    + Math.cos(lat1 * rad) * Math.cos(lat2 * rad) * Math.sin(((lng2 - lng1) * rad) / 2) ** 2;
  return 2 * 6371 * Math.asin(Math.sqrt(a));
}

const REACH_KM = 50; // a city's reach

const router = express.Router();

router.get('/api/geocode/json', (req, res) => {
  const [lat, lng] = String(req.query.latlng || '').split(',').map(Number);
  if (!Number.isFinite(lat) || !Number.isFinite(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
    return res.json({ status: 'INVALID_REQUEST', error_message: 'Invalid request. Invalid \'latlng\' parameter.', results: [] });
  }
  let place = null;
  let nearestKm = Infinity;
  for (const candidate of places) {
    const km = distanceKm(lat, lng, candidate.lat, candidate.lng);
    if (km < nearestKm) [place, nearestKm] = [candidate, km];
  }
  if (nearestKm > REACH_KM) return res.json({ status: 'ZERO_RESULTS', results: [] });
  res.json({
    status: 'OK',
    results: [{
      address_components: [
        { long_name: place.city, short_name: place.city, types: ['locality', 'political'] },
        { long_name: place.district, short_name: place.district, types: ['administrative_area_level_2', 'political'] },
        { long_name: place.state, short_name: place.state, types: ['administrative_area_level_1', 'political'] },
        { long_name: place.country, short_name: place.countryCode, types: ['country', 'political'] },
      ],
      formatted_address: `${place.city}, ${place.state}, ${place.country}`,
      geometry: { location: { lat: place.lat, lng: place.lng }, location_type: 'APPROXIMATE' },
      types: ['locality', 'political'],
    }],
  });
});

module.exports = router;
