-- Stand-in for the SoQoL server's own objects that the driver's SQL reads, created on the
-- PostgreSQL server that stubs/soqol-server.sh starts.
create schema info;

-- Session options: the stand-in library keeps the autocommit mode in the setting soqol.autocommit.
create view info.vsession_options(name, value) as
    select 'autocommit'::varchar, coalesce(nullif(current_setting('soqol.autocommit', true), ''), 'on')::varchar;

create function current_dbname() returns varchar language sql stable
    as $$ select current_database()::varchar $$;

create function current_isolation_level() returns varchar language sql stable
    as $$ select upper(current_setting('transaction_isolation'))::varchar $$;
