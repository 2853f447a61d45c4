SELECT id, name FROM crm_customer WHERE name LIKE {name}
