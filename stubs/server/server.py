#!/usr/bin/env python3
# A stand-in for the app's community server, which can't be had here. Written from the app's own
# calls only (Python 3 standard library). It keeps everything in memory: members and their OAuth
# tokens, settings and notification settings, activities with their samples (locations, speeds,
# distances, heart rate, cadence, power) and photos, likes, comments, follows, blocks,
# notifications and subscriptions. It serves the form-encoded POST calls under /api2/ (JSON or
# plain-text replies, as the app's parsers expect) and the other addresses the app fetches: the
# advert request, the tracking-started ping, the activity summary, photo markers, activity photos,
# the notifications page, Twitter's sign-in (request token, authorise page, access token) and status
# update, Parse's installation save, and the images the replies point at, which are plain
# one-colour PNGs made here (no map renderer is rebuilt). It answers on any Host name.
#
#   python3 server.py --port 443 --cert CERT.pem --key KEY.pem    (no --cert: plain HTTP)

import argparse, base64, hashlib, json, math, re, secrets, ssl, struct, sys, threading, time, traceback, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

LOCK = threading.RLock()
members, names, tokens, acts, photos = {}, {}, {}, {}, {}  # by id, lower name -> id, token -> id, by id, by id
counters = {'member': 0, 'activity': 0, 'photo': 0, 'advert': 0}
pings, adverts, installations, tweets, twitter_requests, twitter_tokens = [], [], {}, [], {}, {}

PLUS_PRODUCTS = ('com.valrenia.outfrontfree.monthly_plus_subscription', 'com.valrenia.outfrontfree.year_plus_subscription')
NOTIFICATION_KEYS = ('weeklyemail', 'followemails', 'geteventnotification', 'getsegmentnotification',
                     'personal_record_notifications', 'getlivenotification', 'getcommentnotification', 'getlikenotification',
                     'getphotonotification', 'sendlivenotification', 'sendphotonotification', 'get_mmt_newsletter')
AREAS = ('start_area', 'end_area', 'start_country', 'end_country', 'start_country_code', 'end_country_code')
# A few places for getLocation and for naming where activities start and end: the nearest one wins.
PLACES = [(51.5074, -0.1278, 'London', 'GB', 'United Kingdom'), (55.9533, -3.1883, 'Edinburgh', 'GB', 'United Kingdom'),
          (53.4808, -2.2426, 'Manchester', 'GB', 'United Kingdom'), (53.3498, -6.2603, 'Dublin', 'IE', 'Ireland'),
          (48.8566, 2.3522, 'Paris', 'FR', 'France'), (52.5200, 13.4050, 'Berlin', 'DE', 'Germany'),
          (52.3676, 4.9041, 'Amsterdam', 'NL', 'Netherlands'), (40.4168, -3.7038, 'Madrid', 'ES', 'Spain'),
          (41.9028, 12.4964, 'Rome', 'IT', 'Italy'), (46.2044, 6.1432, 'Geneva', 'CH', 'Switzerland'),
          (40.7128, -74.0060, 'New York', 'US', 'United States'), (37.4220, -122.0841, 'Mountain View', 'US', 'United States'),
          (-33.8688, 151.2093, 'Sydney', 'AU', 'Australia'), (35.6762, 139.6503, 'Tokyo', 'JP', 'Japan')]
PEAKS = [('5s', 5), ('10s', 10), ('20s', 20), ('30s', 30), ('1m', 60), ('2m', 120), ('5m', 300), ('10m', 600),
         ('20m', 1200), ('30m', 1800), ('60m', 3600), ('120m', 7200)]
SAMPLE_KEYS = {'loc': 'locs', 'spe': 'spes', 'dis': 'diss', 'hr': 'hrs', 'cad': 'cads', 'pwr': 'pwrs', 'img': 'imgs'}
COLOURS = {'avatars': (230, 126, 34), 'banners': (22, 160, 133), 'maps': (46, 204, 113), 'pins': (125, 206, 160),
           'markers': (231, 76, 60), 'adverts': (52, 152, 219), 'nodata': (160, 160, 160)}
PAGE = 200  # samples per getActivity page


class Reply(Exception):
    """Answers at once: an error object, a 401 for a member-only call without a known token, a redirect..."""
    def __init__(self, status, body=b'', headers=()):
        self.status, self.body, self.headers = status, body, headers

def fail(message):
    raise Reply(200, json.dumps({'error': message}).encode())

def now():
    return int(time.time())

def num(v, default=0.0):
    try:
        return float(v)
    except (TypeError, ValueError):
        return default

def integer(v, default=-1):
    return int(num(v, default))

def km(lat1, lng1, lat2, lng2):
    p1, p2, dl = math.radians(lat1), math.radians(lat2), math.radians(lng2 - lng1)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 6371.0 * 2 * math.asin(min(1.0, math.sqrt(a)))

def place(lat, lng):
    return min(PLACES, key=lambda p: km(lat, lng, p[0], p[1]))

def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress((b'\x00' + bytes(rgb) * w) * h, 9)) + chunk(b'IEND', b''))

def mime(data):
    return 'image/jpeg' if data[:2] == b'\xff\xd8' else 'image/png'

def uploaded_image(c):
    try:
        data = base64.b64decode(re.sub(r'\s', '', c.p.get('image', '')), validate=True)
    except ValueError:
        data = b''
    return data or fail('No image')

# ---- members ------------------------------------------------------------------------------------

def new_member(name, password):
    counters['member'] += 1
    salt = secrets.token_hex(8)
    m = dict(id=counters['member'], name=name, salt=salt, password=hashlib.sha256((salt + password).encode()).hexdigest(),
             plus=False, pro='', following=[], blocked=set(), avatar=None, avatar_version=0, notifications=[],
             subscriptions=[], deleted=[], settings={'heart_rate_permission': 0, 'heart_rate_permission_timestamp': 0,
                                                     'weight_units': 'metric', 'weight_in_kg': 0.0, 'dropbox_email': ''},
             notification_settings={k: 'No' if k == 'get_mmt_newsletter' else '' for k in NOTIFICATION_KEYS})
    members[m['id']] = m
    names[name.lower()] = m['id']
    return m

def sign_in(creating):
    """login and register: {"oauth_token","oauth_token_secret","member_id","screen_name"} or {"error"}."""
    def handler(c):
        name, password = c.p.get('username', '').strip(), c.p.get('password', '')
        if not name or not password:
            fail('Please enter a user name and a password')
        m = members.get(names.get(name.lower()))
        if creating:
            m = fail('That user name is taken') if m else new_member(name, password)
        elif m is None or hashlib.sha256((m['salt'] + password).encode()).hexdigest() != m['password']:
            fail('Wrong user name or password')
        token = secrets.token_hex(16)
        tokens[token] = m['id']
        return {'oauth_token': token, 'oauth_token_secret': secrets.token_hex(16), 'member_id': m['id'], 'screen_name': m['name']}
    return handler

def avatar_url(c, mid):
    m = members.get(mid)
    return c.base + ('/images/avatars/%d_%d.png' % (mid, m['avatar_version']) if m else '/images/avatars/default.png')

def member_item(c, m, name_key='screen_name', avatar_key='avatar'):
    return {'member_id': m['id'], name_key: m['name'], avatar_key: avatar_url(c, m['id'])}

def followers_of(mid):
    return [m for m in members.values() if mid in m['following']]

def blocked_between(a, b):
    return a is not None and (b['id'] in a['blocked'] or a['id'] in b['blocked'])

def notify(target, actor, kind, text, activity=None):
    """A notification for target, unless it is target's own doing or target turned that kind off."""
    setting = {'like': 'getlikenotification', 'comment': 'getcommentnotification'}.get(kind)
    if target['id'] != actor['id'] and not (setting and target['notification_settings'][setting] == 'No'):
        target['notifications'].append({'type': kind, 'member_id': actor['id'], 'screen_name': actor['name'], 'text': text,
                                        'activity_id': activity and activity['id'], 'timestamp': now(), 'read': False})

def other(c):
    m = members.get(integer(c.p.get('member_id')))
    return m if m and m['id'] != c.me['id'] else fail('No such member')

def set_avatar(c):
    if c.p.get('delete') == 'true':
        c.me['avatar'] = None
    else:
        c.me['avatar'] = uploaded_image(c)
    c.me['avatar_version'] += 1
    return {'delete': 'true'} if c.me['avatar'] is None else {'status': 'ok', 'avatar': avatar_url(c, c.me['id'])}

def member_info(c):
    m, me = members.get(integer(c.p.get('member_id'))) or fail('No such member'), c.me
    shown = sorted((a for a in acts.values() if a['member'] == m['id'] and visible(a, me)), key=start_time)
    last = shown[-1] if shown else None
    return {'member_id': m['id'], 'screen_name': m['name'], 'activities': len(shown), 'followers': len(followers_of(m['id'])),
            'following': len(m['following']), 'photos': sum(len(a['img']) for a in shown),
            'followed': 1 if me and m['id'] in me['following'] else 0, 'is_following': bool(me and me['id'] in m['following']),
            'is_blocked': bool(me and m['id'] in me['blocked']), 'has_blocked': bool(me and me['id'] in m['blocked']),
            'last_activity': last['type'] if last else '', 'last_area': (last['end_area'] or last['start_area']) if last else ''}

def follow(c):
    m = other(c)
    if blocked_between(c.me, m):
        fail('Blocked')
    if m['id'] not in c.me['following']:
        c.me['following'].append(m['id'])
        notify(m, c.me, 'follow', '%s is following you' % c.me['name'])
    return {'status': 'ok', 'following': True}

def unfollow(follower, followed):
    if followed['id'] in follower['following']:
        follower['following'].remove(followed['id'])
    return {'status': 'ok'}

def block(c):
    m = other(c)
    c.me['blocked'].add(m['id'])
    unfollow(m, c.me)
    unfollow(c.me, m)
    return {'status': 'ok', 'blocked': True}

def people(kind):
    def handler(c):
        m = members.get(integer(c.p.get('member_id'))) or fail('No such member')
        listed = followers_of(m['id']) if kind == 'followers' else [members[i] for i in m['following']]
        return {kind: [member_item(c, x) for x in listed]}
    return handler

def record_subscription(c):
    m, product = c.me, c.p.get('product_id', '')
    m['subscriptions'].append({k: c.p.get(k, '') for k in ('purchase_time', 'product_id', 'order_id', 'purchase_token')})
    reload = product in PLUS_PRODUCTS and not m['plus']
    m['plus'] = m['plus'] or product in PLUS_PRODUCTS
    return {'reload': reload}

# ---- activities ---------------------------------------------------------------------------------

def new_activity(m, p, title_key, tags_key, status_key):
    counters['activity'] += 1
    a = dict(id=counters['activity'], member=m['id'], title=p.get(title_key, ''), type=p.get('activity_type') or 'Miscellaneous',
             tags=[t.strip() for t in p.get(tags_key, '').split(',') if t.strip()], notes=p.get('activity_description', ''),
             status='private' if p.get(status_key) == 'private' else 'public', start=None, duration=0, paused_time=0,
             distance=0.0, synced_distance=False, complete=False, live=False, token=None, deleted=False, scanned=False,
             loc=[], hr=[], cad=[], pwr=[], img=[], likes=[], comments=[], created=now(), version=p.get('version', ''),
             device=' '.join(p.get(k, '') for k in ('manufacturer', 'device', 'os_version')).strip(), **dict.fromkeys(AREAS, ''))
    acts[a['id']] = a
    return a

def load(raw):
    try:
        data = json.loads(raw) if raw else {}
    except ValueError:
        data = None
    return data if isinstance(data, dict) else fail('activity data is not a JSON object')

def add_data(a, data):
    """Appends an upload's samples ({"loc":[{lat,lon,ele,timestamp,dis?,spe?}],"hr":[{hr,timestamp}],..}). Samples not
    newer than the last stored one of their kind are skipped, so a batch sent again adds nothing."""
    for kind in ('loc', 'hr', 'cad', 'pwr'):
        samples = a[kind]
        for s in data.get(kind) or []:
            t = num(s.get('timestamp'))
            if samples and t <= samples[-1]['t']:
                continue
            if kind != 'loc':
                samples.append({'t': t, kind: num(s.get(kind))})
                continue
            lat, lng, prev = num(s.get('lat')), num(s.get('lon', s.get('lng'))), samples[-1] if samples else None
            step = km(prev['lat'], prev['lng'], lat, lng) if prev else 0.0
            dis = num(s['dis']) if 'dis' in s else (prev['dis'] + step if prev else 0.0)
            spe = num(s['spe']) if 'spe' in s else (step * 3600 / (t - prev['t']) if prev and t > prev['t'] else 0.0)
            samples.append({'t': t, 'lat': lat, 'lng': lng, 'ele': num(s.get('ele')), 'dis': dis, 'spe': spe})
    ends = [(a[k][0]['t'], a[k][-1]['t']) for k in ('loc', 'hr', 'cad', 'pwr') if a[k]]
    if ends and a['start'] is None:
        a['start'] = min(e[0] for e in ends)
    if ends and a['live']:
        a['duration'] = max(0, int(max(e[1] for e in ends) - a['start']) - a['paused_time'])
    if a['loc'] and not a['start_area']:
        a['start_area'], a['start_country_code'], a['start_country'] = place(a['loc'][0]['lat'], a['loc'][0]['lng'])[2:]
    if a['loc'] and not a['synced_distance']:
        a['distance'] = a['loc'][-1]['dis']

def finish(a):
    a['complete'], a['live'] = True, False
    if a['loc']:
        a['end_area'], a['end_country_code'], a['end_country'] = place(a['loc'][-1]['lat'], a['loc'][-1]['lng'])[2:]

def start_time(a):
    return int(a['start'] if a['start'] is not None else a['created'])

def visible(a, viewer):
    return a is not None and not a['deleted'] and (a['status'] == 'public' or (viewer is not None and viewer['id'] == a['member']))

def find(c, key='activity_id', own=False):
    a = acts.get(integer(c.p.get(key)))
    if not visible(a, c.me) or (own and (c.me is None or a['member'] != c.me['id'])):
        fail('No such activity')
    return a

def position(a):
    return (a['loc'][0]['lat'], a['loc'][0]['lng']) if a['loc'] else (-999.0, -999.0)

def preview(a):
    """The first photo's path under the photo bucket the app reads (its thumbnail sits under activity_thumbs/)."""
    return a['img'][0]['path'] if a['img'] else ''

def counts(a):
    n = len(a['loc'])
    return {'location_count': n, 'speed_count': n, 'distance_count': n, 'heart_rate_count': len(a['hr']),
            'cadence_count': len(a['cad']), 'power_count': len(a['pwr'])}

def per_second(samples, key):
    """The samples as one value a second (each held until the next one), at most 12 hours."""
    out, j = [], 0
    for i in range(min(int(samples[-1]['t'] - samples[0]['t']) + 1, 43200) if samples else 0):
        while j < len(samples) and samples[j]['t'] - samples[0]['t'] <= i:
            j += 1
        out.append(samples[j - 1][key])
    return out

def mean_max(series, width):
    if len(series) < width:
        return 0
    run = best = sum(series[:width])
    for i in range(width, len(series)):
        run += series[i] - series[i - width]
        best = max(best, run)
    return int(round(best / width))

def power_stats(a):
    sec, weight = per_second(a['pwr'], 'pwr'), members[a['member']]['settings']['weight_in_kg']
    if not sec:
        return {}
    avg = sum(sec) / len(sec)
    norm = (sum((sum(sec[max(0, i - 29):i + 1]) / (i + 1 - max(0, i - 29))) ** 4 for i in range(len(sec))) / len(sec)) ** 0.25
    out = {'power_avg': round(avg, 1), 'power_norm': round(norm, 1), 'power_work': round(sum(sec) / 1000.0, 1),
           'power_variability': round(norm / avg, 2) if avg else 0.0}
    if weight:
        out['power_watts_kilo'] = round(avg / weight, 2)
    return out

def likers_of(c, a):
    return [member_item(c, members[i], 'member', 'avatar_url') for i in a['likes']]

def comments_of(c, a):
    return [{'author': members[x['member']]['name'], 'author_avatar': avatar_url(c, x['member']), 'author_id': x['member'],
             'comment': x['comment'], 'timestamp': x['timestamp']} for x in a['comments']]

def activity_item(c, a):
    """One entry of the activity feeds (getActivities and the other lists)."""
    author = members[a['member']]
    item = dict(counts(a), type='tracked', activity_id=a['id'], title=a['title'], timestamp=start_time(a), author=author['name'],
                author_avatar=avatar_url(c, author['id']), author_id=author['id'], activity_type=a['type'],
                complete='true' if a['complete'] else 'false', distance=float(a['distance']), duration=int(a['duration']),
                paused_time=int(a['paused_time']), status=a['status'], has_locations=1 if a['loc'] else 0, notes=a['notes'],
                tags=a['tags'], segment_count=0, photo_count=len(a['img']), photo_preview=preview(a),
                likers=likers_of(c, a), comments=comments_of(c, a), **{k: a[k] for k in AREAS})
    if a['loc']:
        item['lat'], item['lng'] = position(a)
    return item

def sync_activity(c):
    p, data = c.p, load(c.p.get('activity_data', ''))
    if 'track_id' in p:
        a = find(c, 'track_id', own=True)
        a['title'], a['type'] = p.get('activity_title', a['title']), p.get('activity_type') or a['type']
    else:
        a = new_activity(c.me, p, 'activity_title', 'activity_tags', 'activity_status')
        tracking, overall = num(p.get('tracking_duration')), num(p.get('overall_duration'))
        a['duration'], a['paused_time'] = int(tracking), max(0, int(overall - tracking))
    if 'dist' in p:
        a['distance'], a['synced_distance'] = num(p['dist']), True
    add_data(a, data)
    if p.get('complete') == 'true':
        finish(a)
    return {'activity_id': a['id']}

def scan_activity(c):
    a = find(c, 'track_id', own=True)
    if a['complete']:
        finish(a)
    a['scanned'] = True
    return {'activity_id': a['id'], 'segments': 0}

def start_activity(c):
    """Live tracking is a PLUS (or upgraded) member's; others get error 5, which stops the app's live upload."""
    m, p, data = c.me, c.p, load(c.p.get('data', ''))
    if not (m['plus'] or m['pro'] in ('permanent', 'temporary')):
        return {'error': 5}
    a = next((x for x in acts.values() if x['member'] == m['id'] and x['token'] and x['token'] == p.get('token')), None)
    if a is None:
        a = new_activity(m, p, 'activity_title', 'tags', 'status')
        a['token'], a['live'] = p.get('token'), True
    a['paused_time'] = integer(p.get('paused_time'), 0)
    add_data(a, data)
    return {'activity_id': a['id']}

def update_activity(c):
    a, data = find(c, own=True), load(c.p.get('data', ''))
    a['paused_time'] = integer(c.p.get('paused_time'), a['paused_time'])
    add_data(a, data)
    return {'status': 'ok', 'location_count': len(a['loc'])}

def map_layers(c):
    """The live activities of the members the caller follows."""
    return {'active_followers': [dict(member_item(c, members[a['member']]), activity_id=a['id'], activity_type=a['type'],
                                      lat=a['loc'][-1]['lat'], lng=a['loc'][-1]['lng'])
                                 for a in acts.values() if c.me and a['member'] in c.me['following'] and a['live']
                                 and a['loc'] and visible(a, c.me)]}

def feed(kind):
    def handler(c):
        p, me = c.p, c.me
        chosen = [a for a in acts.values() if visible(a, me) and not blocked_between(me, members[a['member']])]
        tests = {'activity_id': lambda a, v: a['id'] == integer(v),
                 'member_id': lambda a, v: integer(v) == -1 or a['member'] == integer(v),
                 'member_name': lambda a, v: members[a['member']]['name'].lower() == v.lower(),
                 'activity_type': lambda a, v: a['type'].lower() == v.replace('_', ' ').lower(),
                 'area': lambda a, v: v in (a['start_area'], a['end_area']),
                 'country': lambda a, v: v.upper() in (a['start_country_code'], a['end_country_code']),
                 'tag': lambda a, v: v.lower() in (t.lower() for t in a['tags']),
                 'keyword': lambda a, v: any(v.lower() in s.lower() for s in [a['title'], a['notes'], a['type'], a['start_area'],
                                                                             a['end_area'], members[a['member']]['name']] + a['tags'])}
        if kind == 'home':
            chosen = [a for a in chosen if a['member'] == me['id'] or a['member'] in me['following']]
        elif kind == 'favourite':
            chosen = [a for a in chosen if me['id'] in a['likes']]
        for key, test in tests.items():
            if key in p and not (key == 'member_name' and 'member_id' in p):
                chosen = [a for a in chosen if test(a, p[key])]
        chosen.sort(key=lambda a: (start_time(a), a['id']), reverse=True)
        if kind == 'popular':
            chosen.sort(key=lambda a: len(a['likes']) + len(a['comments']), reverse=True)
        if 'lat' in p and 'lng' in p:
            away = lambda a: km(num(p['lat']), num(p['lng']), *position(a))
            chosen = sorted((a for a in chosen if a['loc'] and away(a) <= 50), key=away)
        start, limit = max(0, integer(p.get('start'), 0)), max(1, integer(p.get('limit'), 5))
        return {'activities': [activity_item(c, a) for a in chosen[start:start + limit]]}
    return handler

def activities_metadata(c):
    """The caller's own activities not in `ignore`, 20 a page, with `more` and (first page) the deleted ids."""
    ignore = set(integer(x) for x in c.p.get('ignore', '').split(',') if x.strip())
    own = sorted((a for a in acts.values() if a['member'] == c.me['id'] and not a['deleted'] and a['id'] not in ignore),
                 key=lambda a: a['id'])
    page = [dict(power_stats(a), entry_id=a['id'], activity_type=a['type'], tags=a['tags'], distance=float(a['distance']),
                 entry_date=start_time(a), title=a['title'], status='open' if a['status'] == 'public' else 'private',
                 duration=int(a['duration']), notes=a['notes'], latitude=position(a)[0], longitude=position(a)[1],
                 paused_time=int(a['paused_time']), **{k: a[k] for k in AREAS}) for a in own[:20]]
    reply = {'activities': page, 'more': 1 if len(own) > 20 else 0}
    if c.p.get('include_deleted') == 'true':
        reply['deleted'] = ','.join(str(i) for i in c.me['deleted'])
    return reply

def activity_metadata(c):
    a = find(c)
    return dict(counts(a), title=a['title'], author=members[a['member']]['name'], activity=a['type'], status=a['status'],
                duration_s=int(a['duration']), distance_km=float(a['distance']), **power_stats(a))

def get_activity(c):
    """One page of one kind of sample, those after from_time; a page never splits a second."""
    a, kind = find(c), c.p.get('data_type', 'loc')
    if kind not in SAMPLE_KEYS:
        fail('Unknown data_type')
    if kind == 'img':
        return {'imgs': [{'id': i['id'], 'lat': float(i['lat']), 'lng': float(i['lng'])} for i in a['img']]}
    since, page = c.p.get('from_time', '0'), []
    if not since.isdigit():
        fail('from_time must be a whole number of seconds')
    since = int(since)
    for s in a[kind if kind in ('hr', 'cad', 'pwr') else 'loc']:
        if int(s['t']) <= since:
            continue
        if len(page) >= PAGE and int(s['t']) != page[-1]['timestamp']:
            break
        item = {'timestamp': int(s['t']), 'activity_time': int(s['t'] - start_time(a))}
        item.update({'lat': s['lat'], 'lng': s['lng'], 'ele': s['ele']} if kind == 'loc' else {kind: s[kind]})
        page.append(item)
    return {SAMPLE_KEYS[kind]: page}

def activity_data(c):
    a = find(c)
    return dict(track_id=a['id'], likers=likers_of(c, a), comments=comments_of(c, a), segment_count=0, photos=len(a['img']),
                photo_preview=preview(a), hr_count=len(a['hr']), cad_count=len(a['cad']), pwr_count=len(a['pwr']),
                notes=a['notes'], activity_type=a['type'], status='open' if a['status'] == 'public' else 'private',
                latitude=position(a)[0], longitude=position(a)[1], distance=float(a['distance']), timestamp=start_time(a),
                paused_time=int(a['paused_time']), duration=int(a['duration']), tags=a['tags'], title=a['title'],
                **{k: a[k] for k in AREAS})

def peaks(c):
    """Mean maximal power of this activity for each duration, with the author's best over all their activities."""
    a = find(c)
    weight = members[a['member']]['settings']['weight_in_kg']
    series = [(x['id'], per_second(x['pwr'], 'pwr')) for x in acts.values() if x['member'] == a['member'] and not x['deleted']]
    out, mine = {'weight': weight}, per_second(a['pwr'], 'pwr')
    for name, width in PEAKS:
        out['mmp_' + name] = mean_max(mine, width)
        best, _, best_id = max((mean_max(s, width), i == a['id'], i) for i, s in series)
        out['best_' + name] = {'best_' + name: best, 'weight': weight, 'track_id': best_id}
    return {'pwr': out}

def get_wall(c):
    """The Explore columns: the special ones, followed members, and the caller's activity types, countries and tags."""
    me = c.me
    if me is None:
        wall = [{'type': 'special', 'value': v} for v in ('all', 'popular', 'nearby')]
        shown = sorted((a for a in acts.values() if visible(a, None)), key=lambda a: a['id'])
    else:
        wall = [{'type': 'special', 'value': 'home'}, {'type': 'special', 'value': 'mytracks', 'avatar': avatar_url(c, me['id'])}]
        wall += [{'type': 'special', 'value': v} for v in ('all', 'popular', 'favourite', 'nearby')]
        wall += [{'type': 'user', 'name': members[i]['name'], 'id': i, 'avatar': avatar_url(c, i)} for i in me['following']]
        shown = sorted((a for a in acts.values() if a['member'] == me['id'] and not a['deleted']), key=lambda a: a['id'])
    wall += [{'type': 'activity', 'value': v} for v in dict.fromkeys(a['type'].lower().replace(' ', '_') for a in shown)]
    wall += [{'type': 'country', 'value': country, 'code': code}
             for code, country in dict.fromkeys((a['start_country_code'], a['start_country']) for a in shown if a['start_country'])]
    if me is not None:
        wall += [{'type': 'tag', 'value': t} for t in dict.fromkeys(t for a in shown for t in a['tags'])]
    return {'wall': wall}

def delete_activity(c):
    a = find(c, own=True)
    a['deleted'] = True
    c.me['deleted'].append(a['id'])
    return {'status': 'ok', 'activity_id': a['id']}

def edit(field, param, allowed=None):
    """updateNotes, changeStatus, changeActivityType."""
    def handler(c):
        a, value = find(c, own=True), c.p.get(param, '')
        if (allowed and value not in allowed) or (field == 'type' and not value.strip()):
            fail('Unknown ' + param)
        a[field] = value
        return {'status': 'ok', 'activity_id': a['id']}
    return handler

def tags(adding):
    def handler(c):
        a, given = find(c, own=True), [t.strip() for t in c.p.get('tag', '').split(',') if t.strip()]
        a['tags'] = a['tags'] + [t for t in dict.fromkeys(given) if t not in a['tags']] if adding else [t for t in a['tags'] if t not in given]
        return {'status': 'ok', 'tags': a['tags']}
    return handler

def upload_photo(c):
    a, data = find(c, own=True), uploaded_image(c)
    counters['photo'] += 1
    lat, lng = (a['loc'][-1]['lat'], a['loc'][-1]['lng']) if a['loc'] else (0.0, 0.0)
    photo = {'id': counters['photo'], 'lat': num(c.p.get('latitude'), lat), 'lng': num(c.p.get('longitude'), lng), 'data': data,
             'path': '%d/%d.%s' % (a['id'], counters['photo'], 'jpg' if mime(data) == 'image/jpeg' else 'png')}
    a['img'].append(photo)
    photos[photo['id']] = photo
    return {'status': 'ok', 'photo_id': photo['id'], 'photo_count': len(a['img'])}

def size(c):
    return max(1, min(2048, integer(c.p.get('width'), 400))), max(1, min(2048, integer(c.p.get('height'), 300)))

def map_url(c):
    """The map image's URL: for the points given, or for a stored activity; no locations give the no-data image."""
    if 'points' in c.p:
        if len([x for x in c.p['points'].split(',') if x.strip()]) < 2:
            return c.base + '/images/nodata.png'
        return c.base + '/images/maps/p%s_%dx%d.png' % ((hashlib.sha1(c.p['points'].encode()).hexdigest()[:12],) + size(c))
    a = acts.get(integer(c.p.get('activity_id')))
    if not visible(a, c.me) or not a['loc']:
        return c.base + '/images/nodata.png'
    return c.base + '/images/maps/a%d-%d_%dx%d.png' % ((a['id'], len(a['loc'])) + size(c))

def like(c):
    a = find(c)
    if c.me['id'] not in a['likes']:
        a['likes'].append(c.me['id'])
        notify(members[a['member']], c.me, 'like', '%s likes your activity %s' % (c.me['name'], a['title']), a)
    return {'status': 'ok', 'likes': len(a['likes'])}

def comment(c):
    a, text = find(c), c.p.get('comment', '')
    if not text.strip():
        fail('Empty comment')
    a['comments'].append({'member': c.me['id'], 'comment': text, 'timestamp': int(time.time() * 1000)})
    notify(members[a['member']], c.me, 'comment', '%s commented on %s: %s' % (c.me['name'], a['title'], text), a)
    return {'status': 'ok', 'comments': len(a['comments'])}

def clear_notifications(c):
    unread = [n for n in c.me['notifications'] if not n['read']]
    for n in unread:
        n['read'] = True
    return {'status': 'ok', 'cleared': len(unread)}

def update_settings(c):
    c.me['settings'].update({k: integer(v) if k.startswith('heart_rate_permission') else num(v) if k == 'weight_in_kg' else v
                             for k, v in c.p.items()})
    return {'status': 'ok'}

def update_notification_settings(c):
    if c.p.get('type') not in NOTIFICATION_KEYS or c.p.get('attr') not in ('Yes', 'No'):
        fail('Unknown notification setting')
    c.me['notification_settings'][c.p['type']] = c.p['attr']
    return {'status': 'ok'}

# name -> (handler, needs a member: without a known token such a call gets 401)
API = {'login': (sign_in(False), False), 'register': (sign_in(True), False),
       'checkUser': (lambda c: {'plus': c.me['plus'], 'pro': c.me['pro'], 'member_id': c.me['id'], 'screen_name': c.me['name']}, True),
       'getUser': (lambda c: {'member_id': c.me['id'], 'screen_name': c.me['name'],
                              'dropbox_email': c.me['settings']['dropbox_email']}, True),
       'retrieveSettings': (lambda c: c.me['settings'], True), 'updateSettings': (update_settings, True),
       'retrieveNotificationSettings': (lambda c: c.me['notification_settings'], True),
       'updateNotificationSettings': (update_notification_settings, True),
       'getNotificationCount': (lambda c: str(sum(1 for n in c.me['notifications'] if not n['read'])), True),
       'clearNotifications': (clear_notifications, True),
       'getAvatar': (lambda c: avatar_url(c, integer(c.p.get('member_id'))), False),
       'getBanner': (lambda c: c.base + '/images/banners/%d.png' % integer(c.p.get('member_id'))
                     if integer(c.p.get('member_id')) in members else '', False),
       'setAvatar': (set_avatar, True), 'getMemberInfo': (member_info, False),
       'getMemberID': (lambda c: {'member_id': names.get(c.p.get('screen_name', '').strip().lower())
                                  or fail('No such member')}, False),
       'syncActivitySegmented': (sync_activity, True), 'scanActivity': (scan_activity, True),
       'getActivities': (feed('all'), False), 'getHomeActivities': (feed('home'), True),
       'getFavouriteActivities': (feed('favourite'), True), 'getPopularActivities': (feed('popular'), False),
       'getActivitiesMetadata': (activities_metadata, True), 'getActivityMetadata': (activity_metadata, False),
       'getActivity': (get_activity, False), 'getActivityData': (activity_data, False), 'getPeaks': (peaks, False),
       'getWall': (get_wall, False), 'deleteActivity': (delete_activity, True),
       'updateNotes': (edit('notes', 'notes'), True), 'changeStatus': (edit('status', 'status', ('public', 'private')), True),
       'changeActivityType': (edit('type', 'activity_type'), True), 'addTag': (tags(True), True), 'deleteTag': (tags(False), True),
       'uploadPhoto': (upload_photo, True), 'getMapURL': (map_url, False),
       'getPinMapURL': (lambda c: c.base + '/images/pins/%.5f_%.5f_%dx%d.png'
                        % ((num(c.p.get('lat')), num(c.p.get('lng'))) + size(c)), False),
       'getTime': (lambda c: {'time': now()}, False),
       'startActivity': (start_activity, True), 'updateActivity': (update_activity, True),
       'stopActivity': (lambda c: finish(find(c, own=True)) or {'status': 'ok'}, True),
       'getLocation': (lambda c: dict(zip(('area', 'country_code', 'country'),
                                          place(num(c.p.get('latitude')), num(c.p.get('longitude')))[2:])), False),
       'getMapLayers': (map_layers, False), 'likeActivity': (like, True), 'makeComment': (comment, True),
       'getLikers': (lambda c: {'likers': likers_of(c, find(c))}, False),
       'startFollowing': (follow, True), 'stopFollowing': (lambda c: unfollow(c.me, other(c)), True),
       'getFollowers': (people('followers'), False), 'getFollowing': (people('following'), False),
       'removeFollower': (lambda c: unfollow(other(c), c.me), True), 'blockUser': (block, True),
       'unblockUser': (lambda c: c.me['blocked'].discard(other(c)['id']) or {'status': 'ok', 'blocked': False}, True),
       'recordSubscription': (record_subscription, True)}

# ---- other addresses ----------------------------------------------------------------------------

def image(c, path):
    """/images/<kind>/<name>.png (maps and pins take their size from the name), the fixed images, uploaded photos."""
    parts = path.strip('/').split('/')
    if parts[0] == 'activity-photos':
        photo = next((x for x in photos.values() if path.endswith('/' + x['path'])), None)
        return (mime(photo['data']), photo['data']) if photo else None
    fixed = {'nodata.png': (400, 300, 'nodata'), 'nodata_app.png': (400, 300, 'nodata'), 'minimark2x.png': (40, 40, 'markers'),
             'advert.png': (640, 100, 'adverts')}
    if parts[0] == 'images' and len(parts) == 2 and parts[1] in fixed:
        w, h, kind = fixed[parts[1]]
        return 'image/png', png(w, h, COLOURS[kind])
    if parts[0] != 'images' or len(parts) != 3 or parts[1] not in COLOURS:
        return None
    kind, name = parts[1], parts[2]
    owner = members.get(integer(name.split('_')[0])) if kind == 'avatars' else None
    if owner and owner['avatar']:
        return mime(owner['avatar']), owner['avatar']
    found = re.search(r'_(\d+)x(\d+)\.png$', name)
    w, h = {'avatars': (128, 128), 'banners': (640, 240)}.get(kind) or ((int(found.group(1)), int(found.group(2))) if found else (400, 300))
    return 'image/png', png(max(1, min(2048, w)), max(1, min(2048, h)), COLOURS[kind])

def summarise(c):
    a = acts.get(integer(c.p.get('trackId')))
    owner = c.p.get('memberIdHash') == hashlib.md5(c.p.get('memberId', '').encode()).hexdigest() and integer(c.p.get('memberId'))
    if a is None or a['deleted'] or (a['status'] != 'public' and a['member'] != owner):
        return 'No activity to summarise.'
    h, rest = divmod(int(a['duration']), 3600)
    text = '%s: %s of %.2f km in %d:%02d:%02d' % (a['title'] or 'Untitled', a['type'], a['distance'], h, rest // 60, rest % 60)
    if a['start_area']:
        text += ' from ' + a['start_area'] + (' to ' + a['end_area'] if a['end_area'] not in ('', a['start_area']) else '')
    for kind, label, unit in (('hr', 'heart rate', 'bpm'), ('pwr', 'power', 'W')):
        if a[kind]:
            text += ', average %s %d %s' % (label, round(sum(s[kind] for s in a[kind]) / len(a[kind])), unit)
    return text + '. Likes: %d, comments: %d.' % (len(a['likes']), len(a['comments']))

def last_location_map(which):
    """/ip/last_location_map/<lang>/everyone | following/<mid>/_/<md5 of mid> | profile/<member id or name>[/<viewer>]: each
    member's last located public activity, linked as the map's markers link (mmtuser://name/id, mmtactivity://id)."""
    bits = which.split('/')
    if bits[0] == 'following' and len(bits) == 4 and bits[3] == hashlib.md5(bits[1].encode()).hexdigest() and integer(bits[1]) in members:
        shown = members[integer(bits[1])]['following']
    elif bits[0] == 'profile' and len(bits) > 1:
        shown = [integer(bits[1]) if bits[1].lstrip('-').isdigit() else names.get(bits[1].lower())]
    else:
        shown = list(members) if bits[0] == 'everyone' else []
    rows = ''
    for mid in shown:
        last = max((a for a in acts.values() if a['member'] == mid and a['loc'] and visible(a, None)), key=start_time, default=None)
        if last:
            m = members[mid]
            rows += '<li><a href="mmtuser://%s/%d">%s</a> <a href="mmtactivity://%d">%.5f,%.5f</a></li>' % (
                quote(m['name']), mid, m['name'], last['id'], last['loc'][-1]['lat'], last['loc'][-1]['lng'])
    return 'text/html; charset=utf-8', ('<!DOCTYPE html><html><body><ul>%s</ul></body></html>' % rows).encode()

def notifications_page(name):
    m = members.get(names.get(unquote(name or '').lower()))
    rows = ''.join('<li class="%s">%s</li>' % ('read' if n['read'] else 'unread', n['text'].replace('&', '&amp;').replace('<', '&lt;'))
                   for n in reversed(m['notifications'])) if m else ''
    body = '<ul>%s</ul>' % rows if rows else '<p>%s</p>' % ('No notifications yet.' if m else 'Log in to see your notifications.')
    return '<!DOCTYPE html><html><head><meta charset="utf-8"><title>Notifications</title></head><body>%s</body></html>' % body

def advert(c):
    counters['advert'] += 1
    adverts.append(dict(c.p, sid=counters['advert']))
    return {'sid': counters['advert'], 'aid': 1, 'url': 'mmtpage://upgrade', 'image': c.base + '/images/advert.png'}

def parse_installation(c, object_id):
    """Parse's installation save: POST classes/_Installation creates one, PUT classes/_Installation/<id> updates it."""
    stamp = time.strftime('%Y-%m-%dT%H:%M:%S.000Z', time.gmtime())
    if object_id is not None and object_id not in installations:
        raise Reply(404, json.dumps({'code': 101, 'error': 'object not found for update'}).encode())
    fresh, object_id = object_id is None, object_id or secrets.token_hex(5)
    fields = installations.setdefault(object_id, {})
    for k, v in c.json.items():
        if isinstance(v, dict) and v.get('__op') == 'Delete':
            fields.pop(k, None)
        elif not k.startswith('__'):
            fields[k] = v
    if fresh:
        raise Reply(201, json.dumps({'objectId': object_id, 'createdAt': stamp}).encode())
    return {'updatedAt': stamp}

def twitter(c, step):
    """Twitter's three-legged sign-in (signpost: request_token, the authorise page, access_token) and status update."""
    o = c.oauth
    if step == 'request_token':
        token = secrets.token_hex(12)
        twitter_requests[token] = {'callback': o.get('oauth_callback', 'oob'), 'verifier': None, 'name': None}
        return 'oauth_token=%s&oauth_token_secret=%s&oauth_callback_confirmed=true' % (token, secrets.token_hex(16))
    if step == 'authorize':
        request, name = twitter_requests.get(c.p.get('oauth_token')), c.p.get('screen_name', '').strip()
        if request is None:
            return None
        if not name:
            return ('text/html; charset=utf-8', ('<!DOCTYPE html><html><body><form method="get"><input type="hidden" '
                    'name="oauth_token" value="%s"><input name="screen_name" placeholder="Twitter name"><button>Authorise app'
                    '</button></form></body></html>' % c.p['oauth_token']).encode())
        request['name'], request['verifier'] = name, secrets.token_hex(8)
        location = '%s%soauth_token=%s&oauth_verifier=%s' % (request['callback'], '&' if '?' in request['callback'] else '?',
                                                             c.p['oauth_token'], request['verifier'])
        raise Reply(302, b'', [('Location', location)])
    if step == 'access_token':
        request = twitter_requests.get(o.get('oauth_token'))
        if request is None or request['verifier'] is None or request['verifier'] != o.get('oauth_verifier', c.p.get('oauth_verifier')):
            raise Reply(401, b'Invalid request token')
        del twitter_requests[o['oauth_token']]
        token = secrets.token_hex(12)
        twitter_tokens[token] = request['name']
        return 'oauth_token=%s&oauth_token_secret=%s&user_id=%d&screen_name=%s' % (token, secrets.token_hex(16),
                                                                                   len(twitter_tokens), quote(request['name']))
    if step == 'user_timeline':
        return [{'id': t['id'], 'id_str': str(t['id']), 'text': t['text'], 'user': {'screen_name': t['screen_name']}}
                for t in reversed(tweets) if t['screen_name'] == c.p.get('screen_name')]
    name = twitter_tokens.get(o.get('oauth_token'))
    if name is None:
        raise Reply(401, json.dumps({'errors': [{'code': 89, 'message': 'Invalid or expired token.'}]}).encode())
    if not c.p.get('status', '').strip():
        raise Reply(403, json.dumps({'errors': [{'code': 170, 'message': 'Missing required parameter: status.'}]}).encode())
    tweets.append({'id': len(tweets) + 1, 'text': c.p['status'], 'screen_name': name, 'created_at': now()})
    return {'id': len(tweets), 'id_str': str(len(tweets)), 'text': c.p['status'], 'user': {'screen_name': name},
            'created_at': time.strftime('%a %b %d %H:%M:%S +0000 %Y', time.gmtime())}

def other_address(c, path):
    if path.endswith('/advertising/request'):
        return advert(c)
    if path.endswith('/advertising/link'):
        return 'text/html; charset=utf-8', ('<!DOCTYPE html><html><body><p>Advert %d</p></body></html>' % integer(c.p.get('aid'))).encode()
    if path.endswith('/tracking_started.php'):
        pings.append(dict(c.p, time=now()))
        return 'ok'
    if path.endswith('/summariseActivity.php'):
        return summarise(c)
    if path.endswith('/photo-marker.php'):
        return ('image/png', png(48, 48, COLOURS['markers'])) if integer(c.p.get('photo_id')) in photos else None
    found = re.match(r'/ip/last_location_map/[^/]+/(.+)$', path)
    if found:
        return last_location_map(found.group(1))
    found = re.match(r'/notifications/mobile-swipe/android(?:/([^/]*))?/?$', path)
    if found:
        return 'text/html; charset=utf-8', notifications_page(found.group(1)).encode()
    found = re.search(r'/classes/_Installation(?:/([^/]+))?$', path)
    if found:
        return parse_installation(c, found.group(1))
    found = re.search(r'/oauth/(request_token|authorize|access_token)$|/1\.1/statuses/(update|user_timeline)\.json$', path)
    if found:
        return twitter(c, found.group(1) or found.group(2))
    return image(c, path)

# ---- HTTP ---------------------------------------------------------------------------------------

class Call:
    """One request: p (query and form parameters), json (a JSON body), oauth (the Authorization header's
    oauth_* values), me (the member the OAuth token belongs to, or None), base ("https://<Host>")."""

class Handler(BaseHTTPRequestHandler):
    server_version = 'StandIn/1.0'

    def handle_any(self):
        parts, c, length = urlsplit(self.path), Call(), integer(self.headers.get('Content-Length'), 0)
        body = self.rfile.read(length) if length > 0 else b''
        c.base = ('https://' if self.server.context else 'http://') + (self.headers.get('Host') or 'localhost')
        c.p = {k: v[-1] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        c.json = {}
        if body[:1] == b'{':
            try:
                c.json = json.loads(body)
            except ValueError:
                pass
        else:
            c.p.update({k: v[-1] for k, v in parse_qs(body.decode('utf-8', 'replace'), keep_blank_values=True).items()})
        c.oauth = {k: unquote(v) for k, v in re.findall(r'(oauth_\w+)="([^"]*)"', self.headers.get('Authorization', ''))}
        path = unquote(parts.path)
        try:
            with LOCK:
                c.me = members.get(tokens.get(c.oauth.get('oauth_token', '')))
                if '/api2/' in path:
                    handler, needs_member = API.get(path.rsplit('/', 1)[-1], (None, False))
                    if handler is None:
                        raise Reply(404, b'unknown call')
                    if needs_member and c.me is None:
                        raise Reply(401, b'unauthorised')
                    result = handler(c)
                else:
                    result = other_address(c, path)
            if result is None:
                raise Reply(404, b'not found')
        except Reply as r:
            return self.send(r.status, 'application/json' if r.body[:1] == b'{' else 'text/plain', r.body, r.headers)
        except Exception:
            traceback.print_exc()
            return self.send(500, 'text/plain', b'server error')
        if isinstance(result, tuple):
            self.send(200, result[0], result[1])
        elif isinstance(result, str):
            self.send(200, 'text/plain; charset=utf-8', result.encode())
        else:
            self.send(200, 'application/json', json.dumps(result).encode())

    def send(self, status, ctype, body, headers=()):
        self.send_response(status)
        for name, value in [('Content-Type', ctype), ('Content-Length', str(len(body)))] + list(headers):
            self.send_header(name, value)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    do_GET = do_POST = do_PUT = do_HEAD = handle_any

class Server(ThreadingHTTPServer):
    daemon_threads, context = True, None

    def finish_request(self, request, client_address):
        # The TLS handshake runs here, in the request's own thread, so a slow client holds up no other.
        if self.context is not None:
            request = self.context.wrap_socket(request, server_side=True)
        super().finish_request(request, client_address)

    def handle_error(self, request, client_address):
        if not isinstance(sys.exc_info()[1], (ssl.SSLError, ConnectionError)):
            super().handle_error(request, client_address)

def main():
    ap = argparse.ArgumentParser(description="In-memory stand-in for the app's community server.")
    ap.add_argument('--port', type=int, default=443)
    ap.add_argument('--bind', default='127.0.0.1')
    ap.add_argument('--cert', help='PEM certificate; without it the server speaks plain HTTP')
    ap.add_argument('--key', help='PEM private key of the certificate')
    args = ap.parse_args()
    server = Server((args.bind, args.port), Handler)
    if args.cert:
        server.context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        server.context.load_cert_chain(args.cert, args.key)
    print('listening on %s://%s:%d' % ('https' if args.cert else 'http', args.bind, args.port), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass

if __name__ == '__main__':
    main()
