#!/usr/bin/env bash
# Stand-in start: runs the candidate app on this machine. It starts stubs/server (the stand-in of
# the app's REST host) on a free local port with stubs/server/data, then the phone
# (stubs/phone/com/telvorio/phone/Phone.java): ActivityDispatcher in Robolectric, launched as a tap
# on the launcher icon, with an interview code, or from a link. User actions come from stdin, one
# a line (type "help"); screenshots go to target/phone/. The server stops when the phone quits.
#
#   stubs/start.sh                      launcher tap (then e.g. "tap btnBeginSample")
#   stubs/start.sh ESECTIONS00001       launch intent with the extra interviewCode
#   stubs/start.sh https://host/interview/ESECTIONS00001   a link (ACTION_VIEW)
#   stubs/start.sh interviewer          the interviewer's example (stubs/phone/com/telvorio/interviewer)
# Environment: PHONE_SHOTS (screenshot folder), PHONE_SETTLE (ms to wait for background work),
# SERVER_DATA (data folder), SERVER_STATE (server state folder, kept across runs when given),
# MAVEN_REPO_LOCAL (Maven's local repository, where Robolectric finds android-all),
# PHONE_JAVA_OPTS (more JVM options, e.g. -Dphone.debug=true -Dphone.freeMB=10).
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
cd "$root"
repo="${MAVEN_REPO_LOCAL:-$HOME/.m2/repository}"

# build if needed (sources newer than the test classpath file)
cpfile=target/phone-classpath.txt
if [ ! -f "$cpfile" ] || [ -n "$(find src stubs pom.xml -path "*/target" -prune -o -type f -newer "$cpfile" -print -quit)" ]; then
  echo "start: building (mvn test-compile) ..." >&2
  mvn -B -q -Dmaven.repo.local="$repo" test-compile
  mvn -B -q -Dmaven.repo.local="$repo" dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$cpfile"
  touch "$cpfile" # the plugin leaves an unchanged file as it was
fi
cp="target/test-classes:target/classes:target/aar/monitor/classes.jar:target/aar/espresso-idling-resource/classes.jar:$(cat "$cpfile")"

# the REST stand-in on a free port (0: the system picks one); its first line names the url
log="$(mktemp -t stub-server.XXXXXX.log)"
java -cp target/test-classes com.telvorio.stubserver.StubServer 0 "${SERVER_DATA:-stubs/server/data}" ${SERVER_STATE:+"$SERVER_STATE"} >"$log" 2>&1 &
server=$!
trap 'kill "$server" 2>/dev/null || true' EXIT
url=""
for _ in $(seq 1 100); do
  url="$(sed -n 's/^Stand-in REST server on \(http[^ ]*\).*/\1/p' "$log" | head -1)"
  [ -n "$url" ] && break
  kill -0 "$server" 2>/dev/null || { cat "$log" >&2; exit 1; }
  sleep 0.1
done
[ -n "$url" ] || { echo "start: the server did not come up" >&2; cat "$log" >&2; exit 1; }
echo "start: stand-in server on $url (log: $log)" >&2
sed -n 's/^  interviews: /start: interviews: /p' "$log" >&2

arg="${1:-}"
launch=()
case "$arg" in
  "") ;;
  interviewer) launch=(-Dphone.activity=com.telvorio.interviewer.InterviewerLiveActivity) ;;
  *://*) launch=(-Dphone.uri="$arg") ;;
  *) launch=(-Dphone.code="$arg") ;;
esac

set +e
java --add-opens java.base/java.io=ALL-UNNAMED ${PHONE_JAVA_OPTS:-} -Dtelvorio.server="$url" -Drobolectric.usePreinstrumentedJars=false -Dmaven.repo.local="$repo" \
  -Dphone.shots="${PHONE_SHOTS:-target/phone}" -Dphone.settle="${PHONE_SETTLE:-10000}" "${launch[@]}" \
  -cp "$cp" org.junit.runner.JUnitCore com.telvorio.phone.Phone
status=$?
echo "start: server log: $log" >&2
exit $status
