SELECT id, amount FROM acme_order
