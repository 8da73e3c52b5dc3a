/*
 * Stand-in for the publisher's location rules script, which can't be had here. LocationMgrImpl
 * unpacks it from the zip that "javascriptUrl" names and calls isLocationReady(input) and
 * getNextSource(input) with the JSON text {"locationMgrConfig": {...}, "gameState": {...}}; they
 * answer {show, reason, code} and {source}. A location of "locations" may set "reportsToShow",
 * the reports of it needed before it shows. The configuration may set "timeBetweenPopups"
 * (seconds) and "maxPopupsPerSource" (a session's pop-ups of one source); "sessionStart" shows
 * once a session, and a "forceShow" location always.
 */
function location(data) {
    return (data.locationMgrConfig.locations || {})[data.gameState.locationToCheck];
}

function nextSource(data) {
    var sources = (location(data) || {}).source || [];
    var shows = data.gameState.locationShows[data.gameState.locationToCheck] || 0;
    return sources.length ? sources[shows % sources.length] : "none";
}

function isLocationReady(input) {
    var data = JSON.parse(input), state = data.gameState, config = data.locationMgrConfig;
    var configured = location(data);
    if (!configured) {
        return {show: false, reason: "the location is not configured", code: 1};
    }
    if (configured.forceShow) {
        return {show: true, reason: "", code: 0};
    }
    if (state.locationToCheck == "sessionStart" && state.lastSessionStartSessionNumber == state.currentSessionNumber) {
        return {show: false, reason: "shown in this session already", code: 2};
    }
    if (state.locationReportCount < (configured.reportsToShow || 0)) {
        return {show: false, reason: "not reported often enough", code: 3};
    }
    if (state.timeSinceLastPopupDisplay >= 0 && state.timeSinceLastPopupDisplay < (config.timeBetweenPopups || 0)) {
        return {show: false, reason: "too soon after the last pop-up", code: 4};
    }
    if (config.maxPopupsPerSource && state.sourceTypeDisplayCount[nextSource(data)] >= config.maxPopupsPerSource) {
        return {show: false, reason: "the source showed enough in this session", code: 5};
    }
    return {show: true, reason: "", code: 0};
}

function getNextSource(input) {
    return {source: nextSource(JSON.parse(input))};
}
