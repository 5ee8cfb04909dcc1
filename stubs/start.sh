#!/bin/bash
# Starts the stand-ins on a content folder: the CMS on 127.0.0.1:9500 and the licence server on
# 127.0.0.1:9501 (and the ad exchange on 127.0.0.1:9502 when FOLDER/adexchange exists).
# Stop them with Ctrl-C. Usage: bash stubs/start.sh FOLDER
set -e
folder="${1:?usage: bash stubs/start.sh FOLDER}"
cd "$(dirname "$0")/.."
trap 'kill 0' EXIT
java stubs/cms/CmsStandIn.java 9500 "$folder" &
java stubs/licence/LicenceServerStandIn.java 9501 &
if [ -d "$folder/adexchange" ]; then
  java stubs/adexchange/AdExchangeStandIn.java "$folder/adexchange" 9502 &
fi
wait
