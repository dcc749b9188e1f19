-- A small sample configuration: a keyless type (host) with stored, calculated and statistic
-- performances, a type derived from it (linux), a keyed type (disk), a parent type whose KPIs
-- gather its hosts' cpu (cluster), MOs with owners and attributes, and "link" connections.
INSERT INTO SYSM_CD_METADATA (TYPE, CAPTION, BASE_TYPE, PRIMARY_KEY, STATISTIC, STORE_PERIOD, MAX_STORE_TIME) VALUES
  ('host', 'Host', NULL, NULL, 273, 0, 0),
  ('linux', 'Linux host', 'host', NULL, 0, 0, 0),
  ('disk', 'Disk', NULL, 'dev', 17, 0, 0),
  ('cluster', 'Cluster', NULL, NULL, 0, 0, 0);

INSERT INTO SYSM_CD_PERFORMANCE (TYPE, NAME, FIELD_NAME, SEQ, STORE_MODE, STORE_TYPE, CALC_METHOD, CALC_EXPRESSION) VALUES
  ('host', 'cpu', 'CPU', 1, 0, 1, NULL, NULL),
  ('host', 'mem', 'MEM', 2, 1, 1, NULL, NULL),
  ('host', 'mem_total', 'MEM_TOTAL', 3, 4, 1, NULL, NULL),
  ('host', 'mem_rate', 'MEM_RATE', 4, 0, 1, 'division', 'PM.mem,PM.mem_total'),
  ('host', 'mem_free', 'MEM_FREE', 5, 2, 1, NULL, NULL),
  ('host', 'load', 'LOAD_AVG', 6, 0, 1, 'js', 'PM.cpu * CM.weight'),
  ('host', 'bytes_in', 'BYTES_IN', 7, 3, 1, NULL, NULL),
  ('host', 'in_rate', 'IN_RATE', 8, 0, 1, NULL, NULL),
  ('host', 'link_cpu', 'LINK_CPU', 9, 0, 1, NULL, NULL),
  ('linux', 'cpu', 'CPU', 1, 0, 1, NULL, NULL),
  ('linux', 'mem', 'MEM', 2, 1, 1, NULL, NULL),
  ('disk', 'dev', 'DEV', 1, 4, 2, NULL, NULL),
  ('disk', 'used', 'USED', 2, 0, 1, NULL, NULL),
  ('disk', 'free', 'FREE', 3, 0, 1, NULL, NULL),
  ('disk', 'usage', 'DISK_USAGE', 4, 0, 1, 'js', 'PM.used * 100 / (PM.used + PM.free)'),
  ('cluster', 'cpu_avg', 'CLUSTER_CPU', 1, 0, 1, 'gather', 'host,cpu,avg'),
  ('cluster', 'cpu_max', 'CLUSTER_CPU_MAX', 2, 1, 1, 'gather', 'host,cpu,max');

INSERT INTO SYSM_CD_STATISTIC (TYPE, NAME, FIELD_NAME, SEQ, MODE, PERFORMANCE_NAME, METHOD) VALUES
  ('host', 'cpu_day', 'CPU_DAY', 1, 16, 'cpu', ''),
  ('host', 'cpu_month', 'CPU_MONTH', 2, 256, 'cpu_day', ''),
  ('host', 'mem_month', 'MEM_MONTH', 3, 0, 'mem', '');

INSERT INTO SYSM_RD_MO (ID, TYPE, OWNER_ID, STORE_PERIOD, MAX_STORE_TIME) VALUES
  ('cluster1', 'cluster', NULL, 0, 0),
  ('host1', 'host', 'cluster1', 0, 0),
  ('host2', 'host', 'cluster1', 0, 0),
  ('host3', 'host', NULL, 300, 0),
  ('linux1', 'linux', NULL, 0, 1),
  ('disk1', 'disk', 'host1', 0, 0);

INSERT INTO SYSM_RD_MO_ATTRIBUTE (MO_ID, NAME, VALUE) VALUES
  ('host1', 'weight', '2'),
  ('host2', 'weight', '1'),
  ('host3', 'weight', '3');

INSERT INTO SYSM_RD_CONNECTION (NAME, FROM_MO_ID, TO_MO_ID) VALUES
  ('link', 'host1', 'host2'),
  ('link', 'host3', 'host1');
