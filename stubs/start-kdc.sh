#!/bin/bash
# Stand-in for the organisation's Kerberos servers: a throwaway MIT Kerberos realm EXAMPLE.TEST under
# <repo>/target/kdc, with krb5kdc and kadmind (kpasswd) on loopback, for the tests and the start.
# start-kdc.sh [stop]
#   Re-runnable: stops the daemons of an earlier run (pid files) and recreates the realm.
#   "start-kdc.sh stop" only stops the daemons.
#   Principals: alice (alice-pass), bob (bob-pass, password expires in 3 days),
#   carol (carol-pass, policy userpol: minlife 0), HTTP/localhost (keytab target/kdc/http.keytab).
set -euo pipefail

DIR=$(cd "$(dirname "$0")/.." && pwd)/target/kdc
ACTION=${1:-start}
REALM=EXAMPLE.TEST
KDC_PORT=18888
KADMIN_PORT=18749
KPASSWD_PORT=18464
MARK=.start-kdc-realm

mkdir -p "$DIR"

stop_one() { # $1 = pidfile, $2 = expected comm
  local pf=$1 comm=$2 pid
  [ -f "$pf" ] || return 0
  pid=$(cat "$pf" 2>/dev/null || true)
  if [ -n "$pid" ] && [ "$(cat /proc/"$pid"/comm 2>/dev/null)" = "$comm" ]; then
    kill "$pid" 2>/dev/null || true
    # gone, or a zombie (exited; waits for init to reap it)
    alive() { local st; st=$(awk '{print $3}' /proc/"$1"/stat 2>/dev/null) || return 1
              [ -n "$st" ] && [ "$st" != Z ]; }
    for _ in $(seq 1 50); do alive "$pid" || break; sleep 0.05; done
    if alive "$pid"; then kill -9 "$pid" 2>/dev/null || true; fi
  fi
  rm -f "$pf"
}

stop_one "$DIR/kadmind.pid" kadmind
stop_one "$DIR/krb5kdc.pid" krb5kdc
[ "$ACTION" = stop ] && exit 0

# wipe the previous realm (only a directory this script created, or an empty one)
if [ -n "$(ls -A "$DIR")" ]; then
  if [ ! -f "$DIR/$MARK" ]; then
    echo "refusing to wipe $DIR: not created by start-kdc.sh" >&2; exit 1
  fi
  find "$DIR" -mindepth 1 -delete
fi
touch "$DIR/$MARK"

cat > "$DIR/kdc.conf" <<EOF
[kdcdefaults]
    kdc_listen = 127.0.0.1:$KDC_PORT
    kdc_tcp_listen = 127.0.0.1:$KDC_PORT

[realms]
    $REALM = {
        database_name = $DIR/principal
        key_stash_file = $DIR/stash
        acl_file = $DIR/kadm5.acl
        kadmind_listen = 127.0.0.1:$KADMIN_PORT
        kpasswd_listen = 127.0.0.1:$KPASSWD_PORT
        max_life = 10h 0m 0s
        max_renewable_life = 7d 0h 0m 0s
        supported_enctypes = aes256-cts-hmac-sha1-96:normal aes128-cts-hmac-sha1-96:normal
        default_principal_flags = +preauth
    }

[logging]
    kdc = FILE:$DIR/krb5kdc.log
    admin_server = FILE:$DIR/kadmind.log
    default = FILE:$DIR/krb5lib.log
EOF

# the realm as clients see it (also the krb5.conf of the server-side tools)
cat > "$DIR/krb5.conf" <<EOF
[libdefaults]
    default_realm = $REALM
    dns_lookup_kdc = false
    dns_lookup_realm = false
    rdns = false

[realms]
    $REALM = {
        kdc = 127.0.0.1:$KDC_PORT
        admin_server = 127.0.0.1:$KADMIN_PORT
        kpasswd_server = 127.0.0.1:$KPASSWD_PORT
    }
EOF

: > "$DIR/kadm5.acl"

export KRB5_CONFIG="$DIR/krb5.conf"
export KRB5_KDC_PROFILE="$DIR/kdc.conf"
unset KRB5_TRACE KRB5CCNAME

kdb5_util -r "$REALM" create -s -P "$(head -c 18 /dev/urandom | base64)" > "$DIR/kdb5_util.out" 2>&1

kadm() { kadmin.local -r "$REALM" -q "$1" >> "$DIR/kadmin.out" 2>&1; }
# kadmin misreads relative dates: give it an absolute one
kadm "addpol -minlife 0 -minlength 6 -minclasses 1 -history 1 userpol"
kadm "addprinc -pw alice-pass alice"
kadm "addprinc -pw bob-pass -pwexpire \"$(date -u -d '+3 days' '+%Y-%m-%d %H:%M:%S UTC')\" bob"
kadm "addprinc -pw carol-pass -policy userpol carol"
kadm "addprinc -randkey HTTP/localhost"
kadm "ktadd -k $DIR/http.keytab HTTP/localhost"
chmod 600 "$DIR/http.keytab"

# both daemonize and write the daemon's pid with -P
krb5kdc -r "$REALM" -P "$DIR/krb5kdc.pid"
kadmind -r "$REALM" -P "$DIR/kadmind.pid"

wait_port() { # $1 = proto flag (t|u), $2 = port
  for _ in $(seq 1 100); do
    ss -Hln"$1" "sport = :$2" | grep -q . && return 0
    sleep 0.05
  done
  echo "port $2/$1 did not come up" >&2; return 1
}
wait_port u "$KDC_PORT"; wait_port t "$KDC_PORT"
wait_port t "$KADMIN_PORT"; wait_port u "$KPASSWD_PORT"; wait_port t "$KPASSWD_PORT"
for f in krb5kdc.pid kadmind.pid; do
  for _ in $(seq 1 100); do [ -s "$DIR/$f" ] && break; sleep 0.05; done
done

echo "realm $REALM in $DIR (krb5kdc pid $(cat "$DIR/krb5kdc.pid"), kadmind pid $(cat "$DIR/kadmind.pid"))"
echo "keytab $DIR/http.keytab, krb5.conf $DIR/krb5.conf:"
sed -n '/^\[realms\]/,$p' "$DIR/krb5.conf"
