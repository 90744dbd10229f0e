#!/bin/sh
# JavaFX prism probe that MacOSPreamble runs (macOS with a 1.7 JRE) from the install folder:
#   prismprobe.sh [-Dprism.order=<setting>]
# It starts probe.MacOSUI with the given option; exit code 0 means JavaFX started with it.
# Classes are taken from this script's folder, libraries from ../lib (the build's target/lib).
DIR=$(cd "$(dirname "$0")" && pwd)
LIB="$DIR/../lib"
FXPATH=$(ls "$LIB"/javafx-base-*-*.jar "$LIB"/javafx-graphics-*-*.jar "$LIB"/javafx-controls-*-*.jar | tr '\n' ':')
exec java --module-path "$FXPATH" --add-modules javafx.controls "$@" -cp "$DIR:$LIB/*" com.teamcenter.fms.dlmgr.probe.MacOSUI
