#!/usr/bin/env bash
# Starts a stand-in on this machine: `bash stubs/start.sh owner port=8443` (owner account service,
# OwnerServiceStub.kt) or `bash stubs/start.sh update port=8444` (app-update service,
# UpdateServiceStub.kt). Builds the project first when it isn't built.
set -euo pipefail
cd "$(dirname "$0")/.."
case "${1:-}" in
  owner) main=com.talveto.pos.stubs.OwnerServiceStubKt ;;
  update) main=com.talveto.pos.stubs.UpdateServiceStubKt ;;
  *) echo "usage: bash stubs/start.sh owner|update [port=N ...]"; exit 2 ;;
esac
shift
[ -f "app/target/classes/${main//.//}.class" ] && [ -f android-deps/target/classpath.txt ] || mvn -B -q compile
exec java -cp "app/target/classes:android-deps/target/classes:$(cat android-deps/target/classpath.txt)" "$main" "$@"
