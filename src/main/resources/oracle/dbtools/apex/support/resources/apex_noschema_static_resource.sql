declare
  -- the url bound is workspace/application/files/static/v<n>/<file>, below r/; run as the PL/SQL gateway user
  l_url       varchar2(4000) := :url;
  l_workspace varchar2(255)  := upper(regexp_substr(l_url, '[^/]+', 1, 1));
  l_alias     varchar2(255)  := upper(regexp_substr(l_url, '[^/]+', 1, 2));
  l_file      varchar2(4000) := regexp_replace(l_url, '^[^/]+/[^/]+/files/static/v[0-9]+/', '');
  l_mime      varchar2(255);
  l_content   blob;
begin
  select f.mime_type, f.file_content into l_mime, l_content
    from apex_application_static_files f
    join apex_applications a on a.application_id = f.application_id
    join apex_workspaces w on w.workspace = a.workspace
   where w.path_prefix = l_workspace and upper(a.alias) = l_alias and f.file_name = l_file;
  owa_util.mime_header(l_mime, false);
  owa_util.http_header_close;
  wpg_docload.download_file(l_content);
exception
  when no_data_found then
    owa_util.status_line(404, 'Not Found', true);
end;
