SELECT id, name
FROM sys_user
WHERE id = {id}
