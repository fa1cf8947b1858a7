#!/usr/bin/env bash
# Starts the app under its host (Robolectric) against the API stand-in and shows the login screen it reaches.
cd "$(dirname "$0")/.." && mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false
