#!/usr/bin/env bash
# Stand-in for Amazon SQS: runs CMD... with ElasticMQ (from Maven Central) on 127.0.0.1:9324 and a
# TLS front (socat, self-signed certificate) on localhost:9325, starting each unless it already
# answers, and stops what it started when CMD ends.
set -u
here="$(cd "$(dirname "$0")" && pwd)"
work="$(mktemp -d)"
pids=()
cleanup() {
    for pid in "${pids[@]}"; do kill "$pid" 2>/dev/null; done
    rm -rf "$work"
}
trap cleanup EXIT

answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

wait_for() {
    for _ in $(seq 1 120); do
        answers "$1" && return 0
        sleep 1
    done
    echo "with-sqs.sh: nothing answers on port $1" >&2
    exit 1
}

if ! answers 9324; then
    mvn -B -q -f "$here/pom.xml" dependency:build-classpath -Dmdep.outputFile="$work/cp" || exit 1
    java -Dconfig.file="$here/elasticmq.conf" -cp "$(cat "$work/cp")" org.elasticmq.server.Main \
        > "$work/elasticmq.log" 2>&1 &
    pids+=($!)
fi
if ! answers 9325; then
    if ! command -v socat > /dev/null; then
        (apt-get update -q && apt-get install -y -q socat) > /dev/null || exit 1
    fi
    openssl req -x509 -newkey rsa:2048 -nodes -days 1 -subj /CN=localhost \
        -keyout "$work/key.pem" -out "$work/cert.pem" 2> /dev/null || exit 1
    socat "OPENSSL-LISTEN:9325,reuseaddr,fork,verify=0,cert=$work/cert.pem,key=$work/key.pem" \
        TCP:127.0.0.1:9324 2> "$work/socat.log" &
    pids+=($!)
fi
wait_for 9324
wait_for 9325
"$@"
